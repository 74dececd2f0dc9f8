package com.talsatix.app.account

/** Why a profile photo could not be applied. */
enum class PhotoFailure {
    TOO_BIG,

    UNSUPPORTED,

    UNREADABLE,

    LIMITED,

    PAUSED,

    NOT_AVAILABLE,

    OFFLINE,

    FAILED,
}
