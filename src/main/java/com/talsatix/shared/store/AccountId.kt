/*
 * The account that local data belongs to: a signed-in account's id, or DEVICE for what the device
 * keeps for itself (and for a guest).
 */
package com.talsatix.shared.store

/** Scopes every LocalStore read and write. */
@JvmInline
value class AccountId(val value: String) {
    companion object {
        /** The device's own scope: guest data and device-wide settings. */
        val DEVICE = AccountId("device")
    }
}
