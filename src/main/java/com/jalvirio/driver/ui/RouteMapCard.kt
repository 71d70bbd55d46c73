/*
 * Draws a route card that puts an origin and a destination on an OpenStreetMap MapView, with
 * legend chips and buttons that refit the view or open a fullscreen dialog. RouteMapCard holds the
 * UI state: a fullscreen flag and, for each map, an integer fit counter that the matching button
 * increments. OsmRouteMapView keeps one remembered MapView per call site. On each AndroidView
 * update it rebuilds the markers and the dashed connecting line from the current points, then
 * posts a recentre or a bounding-box fit. createPinDrawable paints the round marker bitmaps that
 * the update assigns as icons, and the card and the dialog each keep their own map instance and
 * fit counter.
 */
package com.jalvirio.driver.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalvirio.driver.core.AppLanguage
import com.jalvirio.driver.core.Strings
import com.jalvirio.driver.data.Point
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Builds a square bitmap marker: a white disc, a slightly smaller coloured disc on top of it, and
 * the symbol centred in white. For example, at density 2 the bitmap is 64 px with centre 32, a
 * fill radius of 26.88 and a white radius of 31.88, so a white ring of about 5 px shows around the
 * colour. The text size is 26 px.
 */
private fun createPinDrawable(context: Context, fillColor: Int, symbol: String): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    // The floor of 32 px keeps the pin visible on low-density screens. At density 0.75 the product
    // is 24, which is raised to 32.
    val sizePx = (32f * density).toInt().coerceAtLeast(32)
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = sizePx / 2f
    val cy = sizePx / 2f
    // Setting the fill radius to 0.42 of the bitmap size leaves room for the white ring that is
    // drawn 2.5 dp further out.
    val radius = sizePx * 0.42f

    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = Paint.Style.FILL
    }
    // The white disc is drawn first, so the coloured disc painted over it leaves only the outer
    // ring white.
    canvas.drawCircle(cx, cy, radius + 2.5f * density, strokePaint)

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillColor
        style = Paint.Style.FILL
    }
    canvas.drawCircle(cx, cy, radius, fillPaint)

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = 13f * density
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down until
    // the glyphs sit vertically centred on cy rather than resting on it.
    val textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f
    canvas.drawText(symbol, cx, textY, textPaint)

    return BitmapDrawable(context.resources, bmp)
}

/**
 * Shows a fixed-height map card for two optional points. The fit counters are passed down as plain
 * Ints, so incrementing one changes an input of OsmRouteMapView and triggers its update.
 */
@Composable
fun RouteMapCard(
    originCity: String,
    originPoint: Point?,
    originExact: Boolean,
    destCity: String,
    destPoint: Point?,
    destExact: Boolean,
    lang: AppLanguage,
    modifier: Modifier = Modifier,
) {
    // When neither point is known, nothing is composed at all, not even the background box.
    if (originPoint == null && destPoint == null) return

    // While this is true, the Dialog below is composed. Dismissing the dialog or pressing its
    // close button sets it back to false.
    var fullscreen by remember { mutableStateOf(false) }
    // Only the increment matters, never the value itself. Each press produces a new Int and so
    // forces the card map to refit.
    var fitTrigger by remember { mutableIntStateOf(0) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(195.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFE8EFEA)),
        contentAlignment = Alignment.TopStart,
    ) {
        // This card map instance stays composed while the dialog is open. The dialog shows a
        // second, independent instance.
        OsmRouteMapView(
            originCity = originCity,
            originPoint = originPoint,
            originExact = originExact,
            destCity = destCity,
            destPoint = destPoint,
            destExact = destExact,
            lang = lang,
            fitTrigger = fitTrigger,
            modifier = Modifier.fillMaxSize(),
        )
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A legend chip appears only for a point that exists, so a route with one known point
            // shows a single chip.
            if (originPoint != null) {
                MapLegendChip(FreightColors.emerald, "${Strings.t("مبدأ", lang)}: $originCity")
            }
            if (destPoint != null) {
                MapLegendChip(Color(0xFFD97706), "${Strings.t("مقصد", lang)}: $destCity")
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Refits the card map to its points. With two points it frames both, and with one it
            // recentres on it.
            Surface(
                onClick = { fitTrigger++ },
                shape = RoundedCornerShape(10.dp),
                color = FreightColors.surface.copy(alpha = 0.94f),
                shadowElevation = 2.dp,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.MyLocation,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = FreightColors.emerald,
                    )
                    Text(
                        Strings.t("نمایش دو نقطه", lang),
                        color = FreightColors.ink,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Opens the fullscreen dialog. The card map underneath is left unchanged.
            Surface(
                onClick = { fullscreen = true },
                shape = RoundedCornerShape(10.dp),
                color = FreightColors.surface.copy(alpha = 0.94f),
                shadowElevation = 2.dp,
            ) {
                Box(
                    modifier = Modifier.padding(5.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Icon(Icons.Default.Fullscreen, contentDescription = Strings.t("نمای کامل نقشه", lang), modifier = Modifier.size(18.dp), tint = FreightColors.deepForest) }
            }
        }
    }

    if (fullscreen) {
        // Because this remember sits inside the if, the counter is dropped when the dialog closes
        // and starts again at 0 on the next open.
        var fullFitTrigger by remember { mutableIntStateOf(0) }
        // Turning off the platform default width lets the dialog content fill the screen instead
        // of a narrow centred window.
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(modifier = Modifier.fillMaxSize().background(FreightColors.background), contentAlignment = Alignment.TopStart) {
                // Has its own remembered MapView, so pans and zooms made here do not carry over to
                // the card map.
                OsmRouteMapView(
                    originCity = originCity,
                    originPoint = originPoint,
                    originExact = originExact,
                    destCity = destCity,
                    destPoint = destPoint,
                    destExact = destExact,
                    lang = lang,
                    fitTrigger = fullFitTrigger,
                    modifier = Modifier.fillMaxSize(),
                )
                Surface(
                    modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = FreightColors.deepForest.copy(alpha = 0.95f),
                    shadowElevation = 4.dp,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("$originCity ↔ $destCity", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // Refits only the dialog map, because it increments the dialog's own
                            // counter rather than the card's.
                            IconButton(onClick = { fullFitTrigger++ }) {
                                Icon(Icons.Default.MyLocation, contentDescription = Strings.t("نمایش دو نقطه", lang), tint = Color.White)
                            }
                            IconButton(onClick = { fullscreen = false }) {
                                Icon(Icons.Default.Close, contentDescription = Strings.t("بستن", lang), tint = Color.White)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped chip with a small coloured dot followed by bold label text.
 */
@Composable
private fun MapLegendChip(color: Color, text: String) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = FreightColors.surface.copy(alpha = 0.92f),
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 999 dp corner radius clips the 8 dp box to a circle whatever its size.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(color),
            )
            Text(
                text,
                color = FreightColors.ink,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Hosts an osmdroid MapView inside Compose. The view is created once per composition and redrawn
 * from the parameters on each update.
 */
@Composable
private fun OsmRouteMapView(
    originCity: String,
    originPoint: Point?,
    originExact: Boolean,
    destCity: String,
    destPoint: Point?,
    destExact: Boolean,
    lang: AppLanguage,
    fitTrigger: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This is called on every recomposition before the MapView is built, so any setup it performs
    // is in place before the first map is constructed.
    OsmBootstrap.ensureInitialized(context)
    // Remembering the view keeps the same MapView, with its tiles, zoom and pan, across
    // recompositions. Without it, a new map would be built every time.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Zoom is clamped to levels 4 through 18. The single-point zoom of 11.5 used below
            // falls inside this range.
            minZoomLevel = 4.0
            maxZoomLevel = 18.0
            // Keep scrolling parents from stealing map gestures while the finger is down.
            setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE ->
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                }
                // Returning false leaves the event unconsumed, so the MapView still handles pans
                // and pinches itself.
                false
            }
        }
    }
    // Keyed on the remembered view, so the map is resumed once when it enters composition and
    // paused when it leaves.
    DisposableEffect(mapView) {
        mapView.onResume()
        onDispose { mapView.onPause() }
    }
    // The update lambda first clears all overlays. Without that, every rerun would stack duplicate
    // markers and lines on the map.
    AndroidView(
        factory = { mapView },
        modifier = modifier,
        update = { map ->
            map.overlays.clear()
            val geoPoints = ArrayList<GeoPoint>()

            if (originPoint != null) {
                // Points are added to geoPoints in a fixed order, origin first and then
                // destination. The size of the list then selects the fit case below.
                val originGeo = GeoPoint(originPoint.lat, originPoint.lng)
                geoPoints.add(originGeo)
                val originMarker = Marker(map).apply {
                    position = originGeo
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    // The colours are passed as ARGB longs converted to Int, matching the Int
                    // colour that android.graphics.Paint expects.
                    icon = createPinDrawable(context, 0xFF0F766E.toInt(), "●")
                    title = "${Strings.t("مبدأ", lang)} · $originCity"
                    // A snippet is set only for an approximate position. An exact point shows just
                    // the title.
                    if (!originExact) {
                        snippet = Strings.t("موقعیت تقریبی شهر", lang)
                    }
                }
                map.overlays.add(originMarker)
            }

            if (destPoint != null) {
                val destGeo = GeoPoint(destPoint.lat, destPoint.lng)
                geoPoints.add(destGeo)
                val destMarker = Marker(map).apply {
                    position = destGeo
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = createPinDrawable(context, 0xFFD97706.toInt(), "⚑")
                    title = "${Strings.t("مقصد", lang)} · $destCity"
                    if (!destExact) {
                        snippet = Strings.t("موقعیت تقریبی شهر", lang)
                    }
                }
                map.overlays.add(destMarker)
            }

            if (geoPoints.size == 2) {
                // The line is drawn only when both points exist, joining origin to destination in
                // 18 px dashes with 12 px gaps.
                val line = Polyline(map).apply {
                    setPoints(geoPoints)
                    outlinePaint.apply {
                        color = 0xFF0F766E.toInt()
                        strokeWidth = 7f
                        pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
                    }
                }
                // Overlays draw in list order, so putting the line at index 0 renders it beneath
                // both markers.
                map.overlays.add(0, line)
            }

            map.post {
                // Posting defers the camera change to a later UI-thread pass. The fit then works
                // from the view's laid-out size rather than a zero size.
                when (geoPoints.size) {
                    // With one point there is no extent to frame, so the camera centres on that
                    // point at a fixed zoom of 11.5.
                    1 -> {
                        map.controller.setZoom(11.5)
                        map.controller.setCenter(geoPoints[0])
                    }
                    // With two points the camera frames both inside a padded box. Zero points
                    // leaves the camera where it was.
                    2 -> {
                        val north = maxOf(geoPoints[0].latitude, geoPoints[1].latitude)
                        val south = minOf(geoPoints[0].latitude, geoPoints[1].latitude)
                        val east = maxOf(geoPoints[0].longitude, geoPoints[1].longitude)
                        val west = minOf(geoPoints[0].longitude, geoPoints[1].longitude)
                        // Each axis is padded by 28% of its span, with a minimum of 0.08 degrees.
                        // For example, points at 35.7/51.4 and 32.6/51.7 give a latitude pad of
                        // 0.868 and a longitude pad of 0.084. Identical points fall back to 0.08
                        // on both axes so the box never collapses.
                        val latPad = maxOf(0.08, (north - south) * 0.28)
                        val lonPad = maxOf(0.08, (east - west) * 0.28)
                        // The padded edges are clamped to ±85 latitude and ±180 longitude, keeping
                        // the box inside the range the Web Mercator tiles cover. The arguments
                        // follow BoundingBox order: north, east, south, west.
                        val box = BoundingBox(
                            (north + latPad).coerceAtMost(85.0),
                            (east + lonPad).coerceAtMost(180.0),
                            (south - latPad).coerceAtLeast(-85.0),
                            (west - lonPad).coerceAtLeast(-180.0),
                        )
                        // Any exception from the fit is swallowed, so the map simply keeps its
                        // previous view.
                        runCatching { map.zoomToBoundingBox(box, false) }
                    }
                }
                // Redraws after the camera change so the new markers and line appear even when the
                // zoom and centre did not move.
                map.invalidate()
            }

            // Reading fitTrigger makes a new value re-run this update and refit the map.
            if (fitTrigger >= 0) {
                map.invalidate()
            }
        },
    )
}
