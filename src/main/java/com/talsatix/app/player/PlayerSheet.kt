package com.talsatix.app.player

/**
 * The player overlay sheets.
 */
enum class PlayerSheet { ACTIONS, SOUND, QUEUE, SLEEP, SONGS, BOOKMARK }
