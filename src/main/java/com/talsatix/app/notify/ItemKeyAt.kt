package com.talsatix.app.notify

/**
 * Provides the `key` for the item at a given index by applying [key] to the
 * element of [items] at that index.
 */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key must return non-null for every element.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
