// Stand-in for dev.chrisbanes.haze:haze-glass, which no registry here serves: only the members Components.plantGlass
// calls. It keeps the style's values and draws the glass as its tint's colour laid down opaque: nothing beneath is blurred,
// so a see-through tint would let the content under a bar show sharp through it.
package dev.chrisbanes.haze.glass

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput

data class GlassStyle(val tint: Color = Color.Transparent, val shape: Shape = RectangleShape) {
    fun then(block: Builder.() -> Unit): GlassStyle = Builder(this).apply(block).style

    class Builder(var style: GlassStyle) {
        fun shape(shape: Shape) { style = style.copy(shape = shape) }
        fun tint(color: Color) { style = style.copy(tint = color) }
        fun optics(refractionStrength: Float, blurRadius: Dp, edgeWidth: Dp, dispersionStrength: Float) {}
        fun specularIntensity(value: Float) {}
        fun edgeShadow(color: Color) {}
        fun ambientResponse(value: Float) {}
        fun contrast(value: Float) {}
        fun whitePoint(value: Float) {}
        fun chromaMultiplier(value: Float) {}
    }

    companion object {
        val Regular = GlassStyle()
    }
}

fun Modifier.hazeGlass(input: HazeInput, style: GlassStyle): Modifier = background(style.tint.copy(alpha = 1f), style.shape)
