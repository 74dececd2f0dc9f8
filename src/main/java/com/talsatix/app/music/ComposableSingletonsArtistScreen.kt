/*
 * Holds a reusable lazy-list item lambda that draws the artist top-songs section heading.
 */
package com.talsatix.app.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talsatix.app.home.SectionHeading
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

internal val artistTopSongsHeading: @Composable LazyItemScope.() -> Unit = {
    SectionHeading(ocString(OcStr.artist_top_songs))
}
