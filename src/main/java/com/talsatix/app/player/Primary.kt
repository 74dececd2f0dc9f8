package com.talsatix.app.player

/**
 * NONE is an explicit constant, so "no primary action" needs no null.
 */
enum class Primary { FAVOURITE_STATION, SAVE_EPISODE, FAVOURITE_BOOK, NONE }
