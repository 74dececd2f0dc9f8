package com.talsatix.app.home

import com.talsatix.shared.store.StoredPosition
import com.talsatix.ui.platform.DeviceSettings

/** The device settings Home needs, plus a book-position lookup. */
interface HomeSettings : DeviceSettings {
    /**
     * Returns null when no position is stored for the book.
     */
    fun bookPosition(bookId: String): StoredPosition?
}
