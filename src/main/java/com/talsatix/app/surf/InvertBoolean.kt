package com.talsatix.app.surf

/** Maps each boolean to its negation. */
private val InvertBoolean: suspend (Boolean) -> Boolean = { !it }
