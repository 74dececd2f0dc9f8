/*
 * Declares an enum with exactly three anchor values: START, MIDDLE and END.
 */
package com.talsatix.app.artwork

enum class SvgAnchor { START, MIDDLE, END }
