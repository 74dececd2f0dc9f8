package com.talsatix.app.download

/** What tapping the download affordance does. */
enum class DownloadAction {
    ADD,
    REMOVE,
    /**
     * Offered only for a failed row, or a book with a failed chapter.
     */
    RETRY,
}
