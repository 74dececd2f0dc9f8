package com.talsatix.app.account

import com.talsatix.shared.account.ProfileDraft
import com.talsatix.shared.account.ProfileField

/**
 * One in-progress field edit. [field] says which field is being edited, [draft] holds the edited
 * values, [busy] marks a save in progress, and [error] holds the last save failure, if any.
 */
class EditSession(
    val field: ProfileField,
    val draft: ProfileDraft,
    val busy: Boolean = false,
    val error: EditError? = null,
)
