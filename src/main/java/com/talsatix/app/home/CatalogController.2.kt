/*
 * Declares two string constants that only code in this file can read.
 */
package com.talsatix.app.home

private const val MEDIA_KEY = "home.media"
private const val WAVE_KEY = "home.wave"
