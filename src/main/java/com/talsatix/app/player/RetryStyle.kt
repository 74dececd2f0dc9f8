package com.talsatix.app.player

/**
 * NONE is an explicit constant, so "no retry" needs no nullable style.
 */
enum class RetryStyle { NONE, LINK, BUTTON }
