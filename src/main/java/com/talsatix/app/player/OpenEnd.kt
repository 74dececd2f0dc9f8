/*
 * Declares OpenEnd, an enum whose only values are OPEN and RESTORE.
 */
package com.talsatix.app.player

enum class OpenEnd { OPEN, RESTORE }
