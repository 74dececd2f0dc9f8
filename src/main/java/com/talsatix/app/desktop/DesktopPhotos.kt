/*
 * The desktop photo picker and preparation: a Swing file chooser picks an image file, and the
 * chosen image is read and re-encoded as JPEG for the profile photo upload.
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.talsatix.app.account.PhotoPicker
import com.talsatix.app.account.PhotoResult
import com.talsatix.app.account.PhotoSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

/** Picks an image file with a [JFileChooser]; the result is the file's path. */
class SwingPhotoPicker : PhotoPicker {
    @Composable
    override fun rememberPicker(onResult: (String) -> Unit): () -> Unit {
        val result = rememberUpdatedState(onResult)
        return remember {
            {
                SwingUtilities.invokeLater {
                    val chooser = JFileChooser().apply {
                        fileFilter = FileNameExtensionFilter("Images", "jpg", "jpeg", "png", "gif", "bmp")
                    }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        result.value(chooser.selectedFile.path)
                    }
                }
            }
        }
    }
}

/** Reads the picked file as an image and encodes it as JPEG; nothing is left behind to clean up. */
class SwingPhotoSource : PhotoSource {
    override fun prepare(source: String): PhotoResult {
        val image = try {
            ImageIO.read(File(source))
        } catch (_: Exception) {
            null
        } ?: return PhotoResult.Unreadable
        // JPEG has no alpha: draw onto an opaque canvas first.
        val rgb = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        val g = rgb.createGraphics()
        g.drawImage(image, 0, 0, java.awt.Color.WHITE, null)
        g.dispose()
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(rgb, "jpg", out)) return PhotoResult.Unreadable
        return PhotoResult.Ready(out.toByteArray()) {}
    }
}
