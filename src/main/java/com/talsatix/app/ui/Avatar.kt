package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

/**
 * URLs whose image has loaded successfully at least once in this process.
 * A URL is added when its [AsyncImagePainter.State.Success] fires and is never
 * removed. On a later composition, an already-recorded URL is seeded as
 * "loaded" immediately so the initials disc does not reappear for it.
 */
private val drawnOnce = HashSet<String>()

private val LARGE = 72.dp
private val MEDIUM = 44.dp

/**
 * Renders [url] into a circle through Coil 3, showing the [initial] glyph
 * until the image reports success. Once a URL has loaded successfully it is
 * remembered for the process lifetime, so the initials disc stays hidden for
 * that URL. Load failure keeps the initial visible. `url == null` renders the
 * disc outright and reports failure to the caller.
 *
 * @param onState optional callback: true on Success, false on Error or when
 * there is no URL.
 */
@Composable
fun OcAvatar(
    url: String?,
    initial: String,
    size: Dp,
    modifier: Modifier = Modifier,
    onState: ((loaded: Boolean) -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // Keyed on url, so a new URL clears an earlier failure and retries.
    var failed by remember(url) { mutableStateOf(false) }
    // Known-loaded for this URL already ⇒ seed visible, no flash (permanent).
    var loaded by remember(url) { mutableStateOf(url != null && url in drawnOnce) }
    // Initials show until the image actually draws (avoid a flash-and-empty).
    val showInitials = url == null || failed || !loaded
    // The disc stays primary while initials show and switches to surfaceContainerHigh behind a
    // drawn image.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (showInitials) colors.primary else colors.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // After an error, the image leaves composition, so this URL is not retried here until url
        // changes and remember(url) resets failed.
        if (url != null && !failed) {
            val loader = LocalArtworkLoader.current
            AsyncImage(
                model = url,
                contentDescription = null,
                imageLoader = loader,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
                onState = { state ->
                    when (state) {
                        is AsyncImagePainter.State.Success -> {
                            // Only a successful load records the URL (permanent).
                            drawnOnce += url
                            // Skips the state write when loaded was already seeded from drawnOnce.
                            if (!loaded) loaded = true
                            onState?.invoke(true)
                        }
                        is AsyncImagePainter.State.Error -> {
                            // Stop loading and keep the initials for this URL.
                            failed = true
                            onState?.invoke(false)
                        }
                        else -> Unit
                    }
                },
            )
        }
        // Initials are also hidden once any avatar has recorded this URL, even while this
        // instance's own loaded flag is still false.
        if (showInitials && (url == null || failed || url !in drawnOnce)) {
            Text(
                text = initial,
                color = colors.onPrimary,
                maxLines = 1,
                style = when {
                    // 72.dp and up uses headlineLarge, 44.dp up to 72.dp uses titleLarge and
                    // smaller sizes use titleSmall; for example, 48.dp gets titleLarge.
                    size >= LARGE -> MaterialTheme.typography.headlineLarge
                    size >= MEDIUM -> MaterialTheme.typography.titleLarge
                    else -> MaterialTheme.typography.titleSmall
                },
            )
        }
    }
    // When there is no URL at all, report failure to the caller right away.
    if (url == null && onState != null) {
        // Keyed on Unit, so it fires once each time this branch enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { onState(false) }
    }
}
