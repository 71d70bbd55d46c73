/*
 * Holds four Material icon composables as object properties, so each lambda is created once and
 * the same instance is reused wherever an icon slot is needed. Two take no receiver, and two can
 * run only inside a BoxScope.
 */
package com.jalvirio.driver

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** متغیرهای Composable کش شده */
internal object ComposableSingletons {

    /**
     * The only icon here with a content description and a fixed tint; the others use the default
     * content color.
     */
    val languageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Language,
            contentDescription = "Language",
            tint = Color(0xFFE7F3EE)
        )
    }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    val personIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Person,
            null
        )
    }

    /**
     * The BoxScope receiver limits calls to Box content lambdas.
     */
    val locationIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Default.LocationOn,
            null
        )
    }

    val forumIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Default.Forum,
            null
        )
    }
}
