package com.talsatix.app.notify

/** Resolves the LazyList `contentType` for the item at a given index by applying
 *  [contentType] to the element of [items] at that index. */
internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Items with equal content types let Compose reuse compositions between them.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
