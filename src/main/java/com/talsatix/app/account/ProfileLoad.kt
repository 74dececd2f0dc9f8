/*
 * Tracks profile loading as sealed states: still loading, ready, or failed carrying its outcome.
 */
package com.talsatix.app.account

import com.talsatix.shared.account.AccountOutcome

/** Progress of loading the profile. */
sealed interface ProfileLoad {
    data object Loading : ProfileLoad
    data object Ready : ProfileLoad
    data class Failed(val outcome: AccountOutcome) : ProfileLoad
}
