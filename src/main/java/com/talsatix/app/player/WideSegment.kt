package com.talsatix.app.player

/** Wide tabs. */
enum class WideSegment { VIDEO, UP_NEXT, SONGS, CHAPTERS, NOTES, TRANSCRIPT, ABOUT }
