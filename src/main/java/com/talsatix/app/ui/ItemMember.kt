package com.talsatix.app.ui

import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.SeenRecord

// Library list membership of the item a menu was opened for.
class ItemMember(
    val list: LibraryList,
    val record: SeenRecord,
    val slug: String?,
)
