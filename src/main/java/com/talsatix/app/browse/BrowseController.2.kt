package com.talsatix.app.browse

/**
 * File-private; unlike TOP_SHOWS_MAX, no other file can read this limit.
 */
private const val COUNTRY_LOCAL_LIMIT = 30

const val TOP_SHOWS_MAX = 20
