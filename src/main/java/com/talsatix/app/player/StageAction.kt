package com.talsatix.app.player

/** An action offered on the player stage. */
enum class StageAction { UP_NEXT, SPEED, SONGS, SLEEP, SOUND, BOOKMARK, SHARE, WATCH }
