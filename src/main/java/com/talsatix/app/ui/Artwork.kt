package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import coil3.ImageLoader
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.size.Precision
import com.talsatix.shared.catalog.BookCoverKind
import com.talsatix.shared.catalog.readBookCover

/**
 * `MemoryCache` key extra marking a decode-sized cached image; distinct extras
 * give distinct cache keys, so the capped and full-res entries coexist.
 */
internal const val DECODE_KEY_EXTRA = "decode"

/**
 * Decoded-cache key extra for the capped decode-sized entry, keeping it
 * distinct from the full-res Crop entry.
 */
internal fun heroDecodeKeyExtra(decodePx: Int): String = decodePx.toString()

/**
 * The [ImageLoader] read by [Artwork]'s `AsyncImage`.
 *
 * The app must provide a loader: a missing provider throws a clear error at
 * first composition instead of silently falling back to Coil's default loader.
 */
internal val LocalArtworkLoader: ProvidableCompositionLocal<ImageLoader> =
    compositionLocalOf { throw IllegalStateException("no artwork loader provided") }

/**
 * The remote-artwork boundary: the book-cover decision runs before the image
 * loader sees the URL. A generated book cover, or one whose image failed to
 * load, renders [GeneratedBookCover]; otherwise the cover's own URL is loaded.
 */
@Composable
fun Artwork(
    url: String?, contentDescription: String?, modifier: Modifier = Modifier,
    fit: Boolean = false,
    contentScale: ContentScale = ContentScale.Crop,
    onLoaded: ((width: Int, height: Int) -> Unit)? = null,
    fallbackUrl: String? = null,
    decodePx: Int? = null,
) {
    // Parsed only when url changes; a non-null result routes the load through the book-cover rules
    // below.
    val book = remember(url) { readBookCover(url) }
    // Reset with each new url; set by onError for any book cover, so a failing cover image never
    // tries fallbackUrl.
    var bookFailed by remember(url) { mutableStateOf(false) }
    // Generated covers never reach the image loader, and a failed cover image is replaced by the
    // generated one.
    if (book != null && (book.kind == BookCoverKind.GENERATED || bookFailed)) {
        GeneratedBookCover(book.title, book.author, book.id, modifier, contentDescription)
        return
    }
    val bookUrl = book?.url
    // A book cover's own URL takes precedence over the raw url.
    val model = bookUrl ?: url
    // The placeholder/error painter is a solid surface color (surfaceVariant
    // when fit), so a load failure paints a neutral tile.
    val scheme = MaterialTheme.colorScheme
    val placeholderColor = if (fit) scheme.surfaceVariant else scheme.surface
    val placeholder = ColorPainter(placeholderColor)
    val ctx = LocalPlatformContext.current
    // On a failed primary, re-point the loader at `fallbackUrl` once: a fresh
    // URL is a fresh cache key, so Coil re-loads instead of replaying the failure.
    var failed by remember(url, fallbackUrl) { mutableStateOf(false) }
    // Switches at most once: if fallbackUrl also fails, failed stays true and no further retry
    // happens. A fallback equal to url is skipped, since it would repeat the same failing load.
    val loadModel = if (failed && fallbackUrl != null && fallbackUrl != url) fallbackUrl else model
    // Non-crop loads decode a capped copy via an explicit size + INEXACT
    // precision; the `memoryCacheKeyExtra` keeps that entry distinct from the
    // full-res copy. Crop keeps the full-res load.
    val request = if (contentScale == ContentScale.Crop) {
        // Crop passes the bare model, so its cache entry carries no decode extra.
        loadModel
    } else {
        // Keyed on its inputs so recomposition reuses the same request until the model, context or
        // cap changes.
        remember(loadModel, ctx, decodePx) {
            ImageRequest.Builder(ctx)
                .data(loadModel)
                .precision(Precision.INEXACT)
                .apply {
                    if (decodePx != null) {
                        // Applies decodePx to both width and height, so 512 caps the image at
                        // 512×512.
                        size(decodePx)
                        // With decodePx = 512, the extra is "decode" → "512", so each cap gets its
                        // own cache entry.
                        memoryCacheKeyExtra("decode", heroDecodeKeyExtra(decodePx))
                    }
                }
                .build()
        }
    }
    val loader: ImageLoader = LocalArtworkLoader.current
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        imageLoader = loader,
        contentScale = contentScale,
        placeholder = placeholder,
        error = placeholder,
        // Paint the same solid plate when the model is empty: `placeholder`/`error`
        // cover loading/failed, `fallback` covers the null-model case.
        fallback = placeholder,
        modifier = modifier.background(placeholderColor),
        onSuccess = onLoaded?.let { cb ->
            { state: AsyncImagePainter.State.Success ->
                val size = state.painter.intrinsicSize
                cb(size.width.toInt(), size.height.toInt())
            }
        },
        onError = { if (book != null) bookFailed = true else if (fallbackUrl != null) failed = true },
    )
}
