package com.talsatix.app.transcript

/** Why the transcript moved. */
enum class FollowReason { START, DRAG, JUMP, TAP, SEARCH }
