/*
 * The desktop OcIconPainters: plain placeholder icons, one small image file each in the resources'
 * `icons/` folder, named after the icon's entry (the wordmark's is `wordmark.png`): a single solid
 * shape with a short word knocked out of it, so a tint keeps the word readable. No real art is drawn.
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.OcIconPainters
import kotlin.math.min
import kotlin.math.roundToInt

/** Placeholder painters for every [OcIcon] and the wordmark. */
object PlaceholderIcons : OcIconPainters {
    private val icons = OcIcon.entries.associateWith { ImagePainter(image(it.name), Size.Unspecified) }
    private val mark = ImagePainter(image("wordmark"), Size(96f, 24f))

    @Composable
    override fun painter(icon: OcIcon): Painter = icons.getValue(icon)

    @Composable
    override fun wordmark(): Painter = mark

    /** The image file `icons/[name].png`. */
    private fun image(name: String): ImageBitmap =
        javaClass.getResourceAsStream("/icons/$name.png")!!.use { it.readAllBytes() }.decodeToImageBitmap()

    /** [image] fitted whole into the middle of its box, keeping its shape. */
    private class ImagePainter(private val image: ImageBitmap, override val intrinsicSize: Size) : Painter() {
        private var filter: ColorFilter? = null

        override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
            filter = colorFilter
            return true
        }

        override fun DrawScope.onDraw() {
            val scale = min(size.width / image.width, size.height / image.height)
            val fitted = Size(image.width * scale, image.height * scale)
            val at = Offset((size.width - fitted.width) / 2, (size.height - fitted.height) / 2)
            drawImage(
                image,
                dstOffset = IntOffset(at.x.roundToInt(), at.y.roundToInt()),
                dstSize = IntSize(fitted.width.roundToInt(), fitted.height.roundToInt()),
                colorFilter = filter,
                filterQuality = FilterQuality.High,
            )
        }
    }
}
