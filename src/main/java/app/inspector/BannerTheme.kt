package app.inspector

import androidx.compose.ui.graphics.Color

/** The inspector's colours; each text colour is readable on its container. */
object BannerTheme {
    fun warningColor() = Color(0xFFB3261E)
    fun infoTextColor() = Color(0xFF0B3D91)
    fun infoContainerColor() = Color(0xFFE3ECFA)
    fun rowBackground() = Color(0xFFCAC4D0)
    fun foldedBackground() = Color(0xFFEDE7F6)
    fun selectedBackground() = Color(0xFFD0E4FF)
}
