/*
 * Stands in for the server's artwork: every logo, cover and image path named in the seed data
 * (`/api/logos/...`, `/img/...`) answers with a plain placeholder PNG, one solid shape in a colour
 * computed from the path, so items are told apart. No real art.
 */
package com.talsatix.stubs.server

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/** GET of the seed's artwork paths (the query, a cache key, is left out). */
object ArtRoutes : StubRoutes {
    private const val SIZE = 96

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        if (req.method != "GET" || !isArt(req.path)) return null
        val known = seed.state("art.paths") { seedPaths(seed, ::isArt) }
        if (req.path !in known) return StubAnswer.status(404)
        val images = seed.state("art.images") { ConcurrentHashMap<String, ByteArray>() }
        return StubAnswer(200, images.getOrPut(req.path) { png(req.path) }, "image/png")
    }

    private fun isArt(path: String): Boolean =
        (path.startsWith("/api/logos/") || path.startsWith("/img/")) &&
            (path.endsWith(".png") || path.endsWith(".jpg"))

    /** A disc in the path's colour on a pale ground of the same hue. */
    private fun png(path: String): ByteArray {
        val hue = (path.hashCode().toLong() and 0xffff) / 65536f
        val image = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.getHSBColor(hue, 0.15f, 0.97f)
        g.fillRect(0, 0, SIZE, SIZE)
        g.color = Color.getHSBColor(hue, 0.65f, 0.8f)
        g.fillOval(SIZE / 6, SIZE / 6, SIZE * 2 / 3, SIZE * 2 / 3)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
