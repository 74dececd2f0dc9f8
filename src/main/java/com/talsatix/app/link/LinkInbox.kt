package com.talsatix.app.link

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.nav.Screen

/**
 * The pending link target. [pending] drives navigation (observe, navigate once, then [consume]);
 * [offer] carries an optional shared start-position for the Episode surface and is used once.
 * Held in Compose state.
 */
public class LinkInbox {
    public var pending: LinkRequest? by mutableStateOf(null)
        private set

    /** The currently offered start-position target (slug identity + position), or null. */
    private var offer: Triple<String, String, Long>? by mutableStateOf(null)

    /** A fresh link lands here, replacing any pending one. */
    public fun post(request: LinkRequest) {
        pending = request
    }

    /**
     * Consume a pending [request] (one-shot). Only this exact instance is cleared, so a link posted
     * in the meantime is kept. A shared start-position is offered only when the link named an episode.
     */
    public fun consume(request: LinkRequest) {
        // Identity check, not equality: a newer request posted before this consume stays pending.
        if (pending === request) pending = null
        val s = request.screen
        // A link without a start position, or to a non-episode screen, clears any earlier offer.
        offer = if (s is Screen.Episode && request.startAtMs != null)
            Triple(s.podcastSlug, s.episodeSlug, request.startAtMs) else null
    }

    /** Offers a start-position for an episode screen; anything else clears the offer. */
    public fun offerStart(screen: Screen, startAtMs: Long) {
        // A negative position clears the offer rather than offering it.
        offer = if (screen is Screen.Episode && startAtMs >= 0)
            Triple(screen.podcastSlug, screen.episodeSlug, startAtMs) else null
    }

    /** The start-position offered for this exact slug target, else null (wrong episode or none). */
    public fun startFor(podcastSlug: String, episodeSlug: String): Long? {
        val o = offer ?: return null
        // Both slugs must match, so an offer never reaches a different episode.
        return if (o.first == podcastSlug && o.second == episodeSlug) o.third else null
    }

    /** The offer has been applied; clear it so it is used once. */
    public fun used() {
        offer = null
    }
}
