/*
 * Reads the current hour of day (0 to 23) in the default time zone.
 */
package com.talsatix.ui.platform

fun localHourOfDay(): Int = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
