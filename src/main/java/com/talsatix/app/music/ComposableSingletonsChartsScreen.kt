/*
 * Holds a reusable lazy-list item lambda that shows the charts empty notice, with its title and
 * body strings and null as the last argument.
 */
package com.talsatix.app.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talsatix.app.ui.DetailNotice
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

internal val chartsEmptyNotice: @Composable LazyItemScope.() -> Unit = {
    DetailNotice(ocString(OcStr.charts_empty), ocString(OcStr.charts_empty_body), null)
}
