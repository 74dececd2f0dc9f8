/*
 * Defines an internal enum with exactly two values, OPEN and RESUME.
 */
package com.talsatix.app.music

internal enum class LiveVia { OPEN, RESUME }
