package com.talsatix.app.download

/** Maps a list index to the content type of the downloads entry at that position. */
private class DownloadsItemContentType(
    private val contentType: (DownloadEntry) -> Any?,
    private val items: List<DownloadEntry>,
) : (Int) -> Any? {
    /**
     * Index must lie within items. A null result is an accepted content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
