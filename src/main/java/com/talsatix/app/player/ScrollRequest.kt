package com.talsatix.app.player

/** A request to scroll the card at [index] into view. */
class ScrollRequest(val index: Int)
