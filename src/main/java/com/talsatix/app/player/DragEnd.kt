package com.talsatix.app.player

/** How a drag ended. */
enum class DragEnd { DISMISS, RESTORE }
