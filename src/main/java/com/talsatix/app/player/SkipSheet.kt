package com.talsatix.app.player

/** Which skip-length sheet, if any, is open. */
internal enum class SkipSheet { NONE, BACK, FORWARD }
