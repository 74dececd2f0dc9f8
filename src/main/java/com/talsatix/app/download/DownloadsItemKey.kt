package com.talsatix.app.download

/** Maps a list index to the key of the downloads entry at that position. */
private class DownloadsItemKey(
    private val key: (DownloadEntry) -> Any,
    private val items: List<DownloadEntry>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or this throws. Compose requires each key to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
