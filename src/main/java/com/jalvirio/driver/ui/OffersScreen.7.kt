/*
 * Renders the body of the offers bottom sheet by switching on the current OfferSheet variant: an
 * acceptance confirmation, a free-text close or cancel request, a withdraw confirmation, or a
 * chooser of three navigation apps. Every action button hands its work to a top-level helper,
 * together with sheetState (the hoisted MutableState<OfferSheet?>) and either one of the caller's
 * callbacks or the Android Context. Every dismiss button calls setSheet with null. The only state
 * the composable keeps itself is the request reason typed into the text field.
 */
package com.jalvirio.driver.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Strings

// Content of the offers bottom sheet, one branch per sheet state.
@Composable
fun ColumnScope.offersSheetContent(
    current: OfferSheet,
    lang: AppLanguage,
    onActOffer: (AssignmentSummary, OfferAction) -> Unit,
    sheetState: MutableState<OfferSheet?>,
    onCreateRequest: (AssignmentSummary, String, String) -> Unit,
    onWithdrawRequest: (AssignmentSummary) -> Unit,
    context: Context
) {
    // Each branch reads fields of its own variant through Kotlin's smart cast of current, such as
    // kind in RequestDialog or title and subtitle in NavChooser.
    when (current) {
            is OfferSheet.AcceptConfirm -> Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The confirm button passes onActOffer, this AcceptConfirm and sheetState to
                // actOffer instead of calling onActOffer directly here.
                Text(Strings.t("پذیرش شرایط بار", lang), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(Strings.t("شرایط بار را می\u200cپذیرید؟ تخصیص پس از تأیید شرکت قطعی می\u200cشود.", lang), color = FreightColors.muted)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Weight 1f on both buttons splits the row width equally after the 10 dp
                    // spacing. Dismissing passes null as the new sheet value.
                    OutlinedButton(onClick = { setSheet(sheetState, null) }, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text(Strings.t("انصراف", lang))
                    }
                    Button(onClick = { actOffer(onActOffer, current, sheetState) }, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text(Strings.t("تأیید", lang), fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            is OfferSheet.RequestDialog -> {
                // The typed reason is held in remembered state inside this branch, so it survives
                // recomposition while the dialog stays open and starts empty when the branch
                // enters composition again.
                val reasonState = remember { mutableStateOf("") }
                val reason = reasonState

                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Only kind "close" picks the finish-request title; any other kind, including
                    // "cancel", gets the cancel-request title.
                    val title = if (current.kind == "close") "درخواست اتمام" else "درخواست لغو"
                    Text(Strings.t(title, lang), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(Strings.t("علت درخواست", lang)) },
                        minLines = 3,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        OutlinedButton(onClick = { setSheet(sheetState, null) }, modifier = Modifier.weight(1f).height(48.dp)) {
                            Text(Strings.t("انصراف", lang))
                        }
                        // The confirm button stays disabled until the trimmed reason has at least
                        // three characters. For example, "  ab " trims to "ab" (2 characters) and
                        // stays disabled, while "abc" enables it.
                        val enabled = reason.value.trim().length >= 3
                        // A cancel request is drawn in the danger color; every other kind uses the
                        // theme's default button colors.
                        val colors = if (current.kind == "cancel") ButtonDefaults.buttonColors(containerColor = FreightColors.danger) else ButtonDefaults.buttonColors()
                        // createRequest is given the reason state object itself, not a snapshot of
                        // its string, along with the callback, this RequestDialog and sheetState.
                        Button(
                            onClick = { createRequest(onCreateRequest, current, sheetState, reason) },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = enabled,
                            colors = colors
                        ) { Text(Strings.t("تأیید", lang), fontWeight = FontWeight.Bold) }
                    }
                    Spacer(Modifier.height(20.dp))
                }
            }
            is OfferSheet.WithdrawRequestConfirm -> Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // On the withdraw confirmation, the confirm button is drawn in the danger color
                // and passes onWithdrawRequest, this variant and sheetState to withdrawRequest.
                Text(Strings.t("انصراف از درخواست", lang), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text(Strings.t("آیا از این درخواست انصراف می\u200cدهید؟", lang), color = FreightColors.muted)
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { setSheet(sheetState, null) }, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text(Strings.t("انصراف", lang))
                    }
                    Button(
                        onClick = { withdrawRequest(onWithdrawRequest, current, sheetState) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = FreightColors.danger)
                    ) {
                        Text(Strings.t("تأیید", lang), fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            is OfferSheet.NavChooser -> Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The heading joins the translated label and current.title with a middle dot. The
                // title and the subtitle below it are shown as given, without going through
                // Strings.t.
                Text(Strings.t("انتخاب مسیریاب", lang) + " · " + current.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text(current.subtitle, color = FreightColors.muted, fontSize = 13.sp)
                // Each of the three full-width buttons calls its own helper with the Android
                // Context, this NavChooser and sheetState. The buttons differ only in color, label
                // and helper.
                Button(
                    onClick = { openFirstNavApp(context, current, sheetState) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FreightColors.neshanBlue)
                ) {
                    // The icon has no content description because the text label beside it already
                    // names the button.
                    Icon(Icons.Default.Navigation, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.t("مسیریاب نشان", lang), fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = { openSecondNavApp(context, current, sheetState) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FreightColors.baladTeal)
                ) {
                    Icon(Icons.Default.Navigation, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.t("نقشه و مسیریاب بلد", lang), fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = { openThirdNavApp(context, current, sheetState) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FreightColors.googleSlate)
                ) {
                    Icon(Icons.Default.Navigation, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(Strings.t("گوگل مپ", lang), fontWeight = FontWeight.Bold)
                }
                // The outlined close button passes null as the new sheet value, like the dismiss
                // buttons in the other branches.
                OutlinedButton(
                    onClick = { setSheet(sheetState, null) },
                    modifier = Modifier.fillMaxWidth().height(46.dp)
                ) { Text(Strings.t("بستن", lang)) }
                // Because this Column uses spacedBy(10.dp), that gap is added before this spacer,
                // leaving 26 dp under the close button.
                Spacer(Modifier.height(16.dp))
            }
        }
}
