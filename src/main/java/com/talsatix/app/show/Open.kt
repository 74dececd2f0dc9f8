/*
 * Defines an enum of eight named values, ordered by their ordinals.
 */
package com.talsatix.app.show

enum class Open { NEW, INTRO, END, SPEED, TRIM, BOOST, EVEN, CLEAR }
