/*
 * Why the viewer closed; close() only logs it, and FULL follows openFull or listenAround.
 */
package com.talsatix.app.clip

enum class ClipClose { SWIPE, BUTTON, BACK, END, FULL }
