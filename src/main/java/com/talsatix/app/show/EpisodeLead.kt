package com.talsatix.app.show

/**
 * The lead strip above the hero: the show's artwork, a line of text and a way back to the show.
 */
class EpisodeLead(
    val artwork: String?,
    val line: String,
    val goToShow: () -> Unit,
)
