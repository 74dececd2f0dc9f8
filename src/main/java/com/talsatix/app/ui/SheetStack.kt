package com.talsatix.app.ui

import androidx.compose.runtime.mutableStateListOf

// An observable stack of sheets.
class SheetStack<T : Any>(
    // Whether an item is on its way out: such items stay on the list but are skipped by [top].
    private val leaving: (T) -> Boolean = { false },
) {
    private val list = mutableStateListOf<T>()

    val items: List<T> get() = list
    val isEmpty: Boolean get() = list.isEmpty()

    // The one that takes input: the last item that is not leaving.
    val top: T? get() = list.lastOrNull { !leaving(it) }

    // Duplicates by equality are ignored, so remove() drops the only copy.
    fun push(item: T) { if (item !in list) list.add(item) }

    fun remove(item: T) { list.remove(item) }

    // Only the current top takes input.
    fun takesInput(item: T): Boolean = top === item
}
