/*
 * Holds one shared lazy-list item lambda that shows a DetailNotice with the radio_guide_no_shows
 * text and null for its other two arguments.
 */
package com.talsatix.app.radioguide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.talsatix.app.ui.DetailNotice
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

internal object ComposableSingletonsRadioGuideScreenKt {
    internal var lambda1202486800: @Composable LazyItemScope.() -> Unit = { DetailNotice(null, ocString(OcStr.radio_guide_no_shows), null) }
}
