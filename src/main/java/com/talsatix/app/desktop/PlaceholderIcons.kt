/*
 * The desktop OcIconPainters: plain placeholder icons, one solid shape each. An icon's shape is a
 * regular polygon whose side count and width follow its place in the catalogue, so no two icons
 * look alike; the wordmark is a solid bar. No real art is drawn.
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.OcIconPainters
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Placeholder painters for every [OcIcon] and the wordmark. */
object PlaceholderIcons : OcIconPainters {
    private val icons = OcIcon.entries.associateWith { ShapePainter(3 + it.ordinal % 10, 1f - 0.06f * (it.ordinal / 10)) }
    private val mark = BarPainter()

    @Composable
    override fun painter(icon: OcIcon): Painter = icons.getValue(icon)

    @Composable
    override fun wordmark(): Painter = mark

    /** A solid regular polygon with [sides] corners, squeezed across to [width] of its box. */
    private class ShapePainter(private val sides: Int, private val width: Float) : Painter() {
        private var filter: ColorFilter? = null

        override val intrinsicSize: Size get() = Size.Unspecified

        override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
            filter = colorFilter
            return true
        }

        override fun DrawScope.onDraw() {
            val r = min(size.width, size.height) * 0.42f
            val c = Offset(size.width / 2, size.height / 2)
            val path = Path()
            for (i in 0 until sides) {
                val a = -PI / 2 + 2 * PI * i / sides
                val x = c.x + (r * width * cos(a)).toFloat()
                val y = c.y + (r * sin(a)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            drawPath(path, Color.Gray, colorFilter = filter)
        }
    }

    /** The wordmark's placeholder: a solid bar across a 4:1 box. */
    private class BarPainter : Painter() {
        private var filter: ColorFilter? = null

        override val intrinsicSize: Size get() = Size(96f, 24f)

        override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
            filter = colorFilter
            return true
        }

        override fun DrawScope.onDraw() {
            drawRect(Color.Gray, Offset(0f, size.height * 0.25f), Size(size.width, size.height * 0.5f), colorFilter = filter)
        }
    }
}
