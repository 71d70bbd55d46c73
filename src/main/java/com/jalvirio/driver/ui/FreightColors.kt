package com.jalvirio.driver.ui

import androidx.compose.ui.graphics.Color

/** Fixed colour palette used across the driver UI. */
object FreightColors {
    /**
     * Values are 0xAARRGGBB; the leading FF alpha makes every colour fully opaque, so none blends
     * with what is drawn beneath it.
     */
    val DeepForest = Color(0xFF14332A)
    val Emerald = Color(0xFF0F766E)
    val EmeraldDark = Color(0xFF0C5C55)
    val EmeraldTint = Color(0xFFE6F4F1)
    val Background = Color(0xFFF4F6F3)
    val Surface = Color(0xFFFFFFFF)
    val Soft = Color(0xFFF6F8F5)
    val Ink = Color(0xFF192B27)
    val Muted = Color(0xFF52675F)
    val Line = Color(0xFFDBE3DB)
    val Danger = Color(0xFFB42318)
    val DangerTint = Color(0xFFFEF3F2)
    val Warn = Color(0xFF8A5300)
    val WarnTint = Color(0xFFFFF4D6)
    // map provider brand colours
    val NeshanBlue = Color(0xFF1A56DB)
    val BaladTeal = Color(0xFF0D9488)
    val GoogleSlate = Color(0xFF2C3E50)

    // camelCase names the screens use; those beside a PascalCase twin need their own JVM getter name
    @get:JvmName("deepForestColor") val deepForest = DeepForest
    @get:JvmName("emeraldColor") val emerald = Emerald
    @get:JvmName("emeraldDarkColor") val emeraldDark = EmeraldDark
    @get:JvmName("emeraldTintColor") val emeraldTint = EmeraldTint
    @get:JvmName("backgroundColor") val background = Background
    @get:JvmName("surfaceColor") val surface = Surface
    @get:JvmName("softColor") val soft = Soft
    @get:JvmName("inkColor") val ink = Ink
    @get:JvmName("mutedColor") val muted = Muted
    @get:JvmName("lineColor") val line = Line
    @get:JvmName("dangerColor") val danger = Danger
    @get:JvmName("dangerTintColor") val dangerTint = DangerTint
    val dangerDark = Color(0xFF7A271A)
    @get:JvmName("warnColor") val warn = Warn
    @get:JvmName("warnTintColor") val warnTint = WarnTint
    val infoTint = Color(0xFFEAF2FF)
    val infoDark = Color(0xFF1E3A8A)
    val primary = Emerald
    val white = Color.White
    val mapTerrain = Color(0xFF3D5A4C)
    @get:JvmName("neshanBlueColor") val neshanBlue = NeshanBlue
    @get:JvmName("baladTealColor") val baladTeal = BaladTeal
    @get:JvmName("googleSlateColor") val googleSlate = GoogleSlate
}
