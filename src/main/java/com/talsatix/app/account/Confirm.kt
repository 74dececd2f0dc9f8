package com.talsatix.app.account

import com.talsatix.shared.account.DeviceRow

/** A revocation waiting on a confirmation. */
internal sealed interface Confirm {
    /**
     * Revokes only the single device held in row.
     */
    data class One(val row: DeviceRow) : Confirm

    /** Every device but this one. */
    data object Others : Confirm
}
