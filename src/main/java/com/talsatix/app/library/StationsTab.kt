/*
 * Names the two Stations sub-tabs, each with the string written to settings.
 */
package com.talsatix.app.library

/** The Stations sub-tabs. */
public enum class StationsTab(public val wire: String) {
    /**
     * The fallback whenever a stored value matches no tab's wire.
     */
    FAVOURITES("favourites"),
    PLAYED("played"),
}
