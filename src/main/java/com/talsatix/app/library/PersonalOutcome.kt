package com.talsatix.app.library

import com.talsatix.shared.sources.ImportSummary
import com.talsatix.shared.sources.PersonalFeedError

/**
 * Result of the last personal-feed add or import.
 * Failures carry a [PersonalFeedError] code.
 */
sealed interface PersonalOutcome {
    /**
     * already is true when the account followed this feed before the call.
     */
    data class Following(val id: String, val slug: String, val title: String, val already: Boolean) : PersonalOutcome
    data class PrivateAdded(val already: Boolean) : PersonalOutcome
    data class Imported(val summary: ImportSummary) : PersonalOutcome
    /**
     * Also used for the SIGNED_OUT rejection, which never reaches the network.
     */
    data class Failed(val error: PersonalFeedError) : PersonalOutcome
}
