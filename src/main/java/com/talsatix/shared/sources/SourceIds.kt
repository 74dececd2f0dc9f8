/*
 * The ids the device makes for things that come from outside the catalogue: personal (private)
 * feeds and their episodes (`pf:`), and stations taken from the public station directory (`rb:`).
 */
package com.talsatix.shared.sources

/** The prefix of a personal feed's ids (shows and episodes). */
const val PERSONAL_PREFIX = "pf:"

/** The prefix of a station taken from the public station directory. */
const val RB_PREFIX = "rb:"

/** Whether [id] belongs to a personal feed. */
fun isPersonalId(id: String): Boolean = id.startsWith(PERSONAL_PREFIX)

/** Whether [id] is a directory station kept on this device. */
fun isRbLocalId(id: String): Boolean = id.startsWith(RB_PREFIX)

/** Whether [id] was made on this device for an outside source (personal feed or directory station), so the catalogue does not know it. */
fun isSourceLocalId(id: String): Boolean = isPersonalId(id) || isRbLocalId(id)
