package com.talsatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Everything the join wall needs from its host: the sign-in actions, the pending/busy/revoked flags,
 * and, when the host has one, the surface's own screen as [stage]. [stage] is null when there is no
 * screen to show.
 */
class JoinHost(
    val pending: Boolean,
    val busy: Boolean,
    val revoked: Boolean,
    val signIn: () -> Unit,
    /** Starts creating a new account. Null where the host does not offer it. */
    val createAccount: (() -> Unit)?,
    val cancel: () -> Unit,
    val stage: (@Composable ColumnScope.() -> Unit)? = null,
)
