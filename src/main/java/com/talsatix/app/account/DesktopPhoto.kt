// The desktop's photo seams: Swing's file chooser as the PhotoPicker, and ImageIO turning the
// picked file into JPEG bytes as the PhotoSource.
package com.talsatix.app.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Opens Swing's file chooser on images; a chosen file comes back as its absolute path. */
class SwingPhotoPicker : PhotoPicker {
    @Composable
    override fun rememberPicker(onResult: (String) -> Unit): () -> Unit {
        val latest = rememberUpdatedState(onResult)
        return remember {
            {
                val chooser = JFileChooser().apply {
                    fileFilter = FileNameExtensionFilter("Images", *ImageIO.getReaderFileSuffixes())
                }
                // Cancelling hands nothing back.
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    latest.value(chooser.selectedFile.absolutePath)
                }
            }
        }
    }
}

/**
 * Reads the picked file ([PhotoPicker]'s path) with ImageIO and encodes it as JPEG; a file ImageIO
 * can't decode is [PhotoResult.Unreadable]. Nothing is left behind, so cleanup does nothing.
 */
class ImagePhotoSource : PhotoSource {
    override fun prepare(source: String): PhotoResult {
        val image = try {
            ImageIO.read(File(source))
        } catch (e: IOException) {
            null
        } ?: return PhotoResult.Unreadable
        // JPEG has no alpha channel: transparent parts are painted white.
        val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        val g = rgb.createGraphics()
        try {
            g.drawImage(image, 0, 0, Color.WHITE, null)
        } finally {
            g.dispose()
        }
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(rgb, "jpg", out)) return PhotoResult.Unreadable
        return PhotoResult.Ready(out.toByteArray()) {}
    }
}
