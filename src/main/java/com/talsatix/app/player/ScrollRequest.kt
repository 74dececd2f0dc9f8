package com.talsatix.app.player

/** A request to scroll the card at [index] into view. */
internal class ScrollRequest(val index: Int)
