package com.talsatix.app.player

/** Which queue-view row menu item was chosen. */
enum class QueueMenuItem { PLAY_NEXT, MOVE_UP, MOVE_DOWN, REMOVE, NOT_NOW, MARK_PLAYED }
