package com.talsatix.app.clip

/** What was playing when the clip took over. */
data class MainHold(val id: String, val live: Boolean)
