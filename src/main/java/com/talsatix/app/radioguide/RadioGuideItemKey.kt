/*
 * Keys each list index by passing it and its card to key.
 */
package com.talsatix.app.radioguide

private class RadioGuideItemKey(private val key: (index: Int, item: Any) -> Any, private val items: List<GuideCard>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
