package com.talsatix.app.tune

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString


/**
 * Count row of the pool step; three picks are needed before the sub-line switches to the done
 * message.
 */
@Composable
fun PoolCount(picks: Int) {
    // The remaining count both selects the plural form and fills it, e.g. 1 pick gives 2 still
    // needed.
    val line = if (picks >= 3) ocString(OcStr.tune_pool_nice)
               else ocPlural(OcPlural.tune_pool_need, 3 - picks, 3 - picks)
    PickCount(
        count = picks, need = 3,
        title = ocPlural(OcPlural.tune_pool_picked, picks, picks),
        line = line,
    )
}

/** Count row of the topic step: the sub-line until a topic is picked, then the pick count. */
@Composable
fun TopicCount(topics: Int) {
    val title = if (topics > 0) ocPlural(OcPlural.tune_rail_topics, topics, topics)
                else ocString(OcStr.tune_topics_sub)
    // One topic is enough, and there is no sub-line.
    PickCount(count = topics, need = 1, title = title, line = null)
}

/** The loading status line. */
@Composable
private fun Loading() {
    Body(
        text = ocString(OcStr.tune_loading),
        // Announce the status line politely when it appears.
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
}
