package com.talsatix.app.tune

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talsatix.shared.taste.Reason
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun topicLabel(slug: String): String {
    val res =
        when (slug) {
            "comedy" -> OcStr.tune_topics_label_comedy
            "business" -> OcStr.tune_topics_label_business
            "sports" -> OcStr.tune_topics_label_sports
            "education" -> OcStr.tune_topics_label_education
            "news" -> OcStr.tune_topics_label_news
            "talk" -> OcStr.tune_topics_label_talk
            "religious" -> OcStr.tune_topics_label_religious
            "culture" -> OcStr.tune_topics_label_culture
            else -> null
        }
    // For example, "true-crime" becomes "True crime".
    return if (res != null) {
        res.ocString()
    } else {
        // Unknown slug: humanize rather than show the raw key.
        slug.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }
}

@Composable
fun TopicsStep(ui: TuneUi, controller: TuneController) {
    Title(OcStr.tune_topics_title.ocString())
    Body(OcStr.tune_topics_sub.ocString())
    when (ui.deckStatus) {
        DeckStatus.IDLE, DeckStatus.LOADING -> Loading()
        DeckStatus.EMPTY -> Body(OcStr.tune_topics_empty.ocString())
        // A READY status with a null deck renders no rows.
        DeckStatus.READY ->
            (ui.deck?.topics
                ?: emptyList())
                .forEach { slug ->
                    val label = topicLabel(slug)
                    // The toggle lambda is remembered per controller and slug, so each row keeps
                    // the same callback across recompositions and a reordered deck never hands one
                    // topic another topic's callback.
                    ToggleRow(
                        label = label,
                        picked = slug in ui.topics,
                        wave = ui.wave,
                        onToggle =
                            remember(controller, slug) {
                                { controller.toggleTopic(slug) }
                            },
                        leading = { TopicGlyph("♡") },
                        detail = null,
                    )
                }
    }
}

/**
 * The when covers every Reason without an else, so adding a Reason constant will not compile until
 * it gets a label here.
 */
@Composable
private fun reasonText(reason: Reason?): String? =
    when (reason) {
        // A null reason yields no text.
        null -> null
        Reason.SAME_MUSIC -> OcStr.tune_reasons_same_music.ocString()
        Reason.ALSO_LISTEN -> OcStr.tune_reasons_listeners_also.ocString()
        Reason.TASTE -> OcStr.tune_reasons_your_taste.ocString()
        Reason.TRENDING -> OcStr.tune_reasons_on_air_picks.ocString()
        Reason.RISING -> OcStr.tune_reasons_rising.ocString()
        Reason.SESSION -> OcStr.tune_reasons_session_like.ocString()
        Reason.NOVEL -> OcStr.tune_reasons_explore.ocString()
    }
