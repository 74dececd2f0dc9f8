/*
 * Where a deck opened from; RESTORE, also enter's fallback, suppresses autoplay until user input.
 */
package com.talsatix.app.clip

enum class ClipFrom { HOME, LIBRARY, LINK, RESTORE }
