/*
 * Names what moved the deck; ClipStories logs it and passes END for automatic advances.
 */
package com.talsatix.app.clip

enum class ClipAdvance { END, TAP, TALKBACK }
