package com.talsatix.app.ui

// Tags for the horizontal row's edge fades.
object HScrollTags {
    /**
     * The start and end fades carry distinct tags so each can be found on its own.
     */
    const val FADE_START = "hscroll-fade-start"
    const val FADE_END = "hscroll-fade-end"
}
