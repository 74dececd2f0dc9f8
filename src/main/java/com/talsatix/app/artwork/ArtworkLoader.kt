// The Coil image loader behind every artwork: its network client, SVG decoder and disk cache.
package com.talsatix.app.artwork

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.disk.DiskCache
import coil3.network.NetworkFetcher
import java.io.File
import java.net.URI
import okio.Path.Companion.toOkioPath

/** Disk room for cached artwork (the logo prefetch budget fits well inside it). */
private const val DISK_BYTES = 64L * 1024 * 1024

/**
 * The [ImageLoader] the start provides as the artwork loader: images come through
 * [UrlConnectionNetworkClient] (https only, plus plain http to 127.0.0.1 when [origin] itself is
 * such a loopback origin, as the local stand-in server is), SVG logos through [TextSvgDecoder]
 * so their text is drawn, and everything fetched is kept in a disk cache under [cacheDir], which
 * [CoilLogoCache] reads for the offline logos.
 */
fun artworkLoader(origin: String, cacheDir: File): ImageLoader {
    val loopback = runCatching { URI(origin) }.getOrNull()?.let { it.scheme == "http" && it.host == "127.0.0.1" } == true
    return ImageLoader.Builder(PlatformContext.INSTANCE)
        .components {
            add(NetworkFetcher.Factory(networkClient = { UrlConnectionNetworkClient(allowLoopbackHttp = loopback) }))
            add(TextSvgDecoder.Factory())
        }
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.toOkioPath())
                .maxSizeBytes(DISK_BYTES)
                .build()
        }
        .build()
}
