package com.talsatix.app.web

/**
 * How a web session application settled.
 */
enum class WebSessionOutcome { READY, SIGNED_OUT, DISABLED, UNAVAILABLE }
