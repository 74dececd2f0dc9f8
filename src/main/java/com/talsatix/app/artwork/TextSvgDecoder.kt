package com.talsatix.app.artwork

import coil3.BitmapImage
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.decode.ImageSource
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.ImageLoader
import coil3.svg.SvgDecoder
import okio.Buffer
import okio.FileSystem
import org.jetbrains.skia.Canvas

/**
 * Renders SVG `<text>` with Skia paragraphs.
 *
 * Wraps the stock SVG decoder and paints the parsed text runs over the
 * bitmap it produces.
 */
class TextSvgDecoder private constructor(
    private val delegate: Decoder,
    private val svg: String,
) : Decoder {

    override suspend fun decode(): DecodeResult? {
        val fallback = delegate.decode() ?: return null

        // Non-bitmap results can't be painted on, so they pass through unchanged.
        val bitmap = (fallback.image as? BitmapImage)?.bitmap
            ?: return fallback
        val runs = svgTexts(svg)
        // Coil already rasterized the SVG, so the delegate's bitmap is exactly
        // as large as we need to paint into.
        val viewBox = viewBox(svg)
        // With too many runs or no viewBox, the stock bitmap is returned with no text painted.
        if (runs.isEmpty() || runs.size > MAX_RUNS || viewBox == null) {
            return fallback
        }
        val canvas = Canvas(bitmap)
        // svgTexts arrives in viewBox units; draw in that space and let this
        // transform stretch to the bitmap.
        canvas.scale(bitmap.width / viewBox.width, bitmap.height / viewBox.height)
        canvas.translate(-viewBox.x, -viewBox.y)
        runs.forEach { canvas.drawRun(it) }
        canvas.close()

        return fallback
    }

    class Factory : Decoder.Factory {
        private val stock = SvgDecoder.Factory()

        override fun create(
            result: SourceFetchResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder? {
            val source = result.source.source()
            // True when more than MAX_BYTES are buffered, e.g. 524,289 bytes; the stock decoder
            // then gets the untouched result and draws no text.
            if (source.request(MAX_BYTES + 1)) return stock.create(result, options, imageLoader)
            // Peek rather than read the source, so the original stream stays intact.
            val bytes = source.peek().readByteArray()
            val buffered = SourceFetchResult(
                source = ImageSource(
                    Buffer().apply { write(bytes) },
                    FileSystem.SYSTEM,
                ),
                mimeType = result.mimeType,
                dataSource = result.dataSource,
            )
            // If the stock decoder declines the copy, this factory declines too.
            val delegate = stock.create(buffered, options, imageLoader) ?: return null
            // decodeToString reads UTF-8 and replaces malformed bytes.
            return TextSvgDecoder(delegate, bytes.decodeToString())
        }
    }
}

/** Largest SVG whose text is redrawn; larger files go to the stock decoder. */
private const val MAX_BYTES = 512L * 1024
