package com.talsatix.app.tune

/** Observable state of the channel's current mix. */
enum class MixStatus { IDLE, LOADING, READY, EMPTY }
