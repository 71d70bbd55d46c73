/*
 * Defines the driver UI's fixed colour palette as opaque ARGB Compose colours; several hues, such
 * as emerald and danger, come in base, light tint and dark shades.
 */
package com.jalvirio.driver.ui

import androidx.compose.ui.graphics.Color

/** Fixed colour palette used across the driver UI. */
object FreightColors {
    val deepForest = Color(0xFF14332A)
    val emerald = Color(0xFF0F766E)
    val emeraldDark = Color(0xFF0C5C55)
    val emeraldTint = Color(0xFFE6F4F1)
    val background = Color(0xFFF4F6F3)
    val surface = Color(0xFFFFFFFF)
    val soft = Color(0xFFF6F8F5)
    val ink = Color(0xFF192B27)
    val muted = Color(0xFF52675F)
    val line = Color(0xFFDBE3DB)
    val danger = Color(0xFFB42318)
    val dangerTint = Color(0xFFFEF3F2)
    val dangerDark = Color(0xFF7A271A)
    val warn = Color(0xFF8A5300)
    val warnTint = Color(0xFFFFF4D6)
    val infoTint = Color(0xFFEAF2FF)
    val infoDark = Color(0xFF1E3A8A)
    val mapTerrain = Color(0xFF3D5A4C)
    /**
     * This is an alias rather than a separate colour, so primary always matches emerald and
     * recolouring emerald changes both.
     */
    val primary = emerald
    // map provider brand colours
    val neshanBlue = Color(0xFF1A56DB)
    val baladTeal = Color(0xFF0D9488)
    val googleSlate = Color(0xFF2C3E50)
}
