package com.talsatix.app.browse

import com.talsatix.shared.library.LatestEpisode

/** State of the "From your shows" section: hidden, loading, or showing episode cards. */
sealed interface FromShows {
    /**
     * Hidden draws no section, unlike Loading; Cards carries the episodes.
     */
    data object Hidden : FromShows
    data object Loading : FromShows
    data class Cards(val episodes: List<LatestEpisode>) : FromShows
}
