package com.talsatix.app.store

/** What the current account is, as far as this screen is concerned. */
enum class AccountKind {
    /** The on-device pseudo-account — there is no server behind this library yet. */
    GUEST,

    /** A real signed-in account with server-side state. */
    ACCOUNT,
}
