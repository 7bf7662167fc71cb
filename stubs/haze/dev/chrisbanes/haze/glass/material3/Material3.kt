// Stand-in for dev.chrisbanes.haze:haze-glass-material3 (not served here): the Material 3 base tint of a glass style.
package dev.chrisbanes.haze.glass.material3

import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.glass.GlassStyle

fun GlassStyle.material3(container: Color): GlassStyle = copy(tint = container)
