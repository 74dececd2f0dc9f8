package com.talsatix.app.player

// A top-level Player menu.
enum class MenuGroup { ITEM, PLAYBACK, SHARE, FEEDBACK, QUEUE }
