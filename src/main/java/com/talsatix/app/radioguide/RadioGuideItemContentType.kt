/*
 * Reports the content type "card" for every index of the guide list.
 */
package com.talsatix.app.radioguide

private class RadioGuideItemContentType(private val items: List<GuideCard>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return "card"
    }
}
