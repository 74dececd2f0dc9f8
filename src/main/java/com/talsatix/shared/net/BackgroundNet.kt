/*
 * Which networks background work (auto downloads) may use; stored in the `net.background` setting.
 */
package com.talsatix.shared.net

/** A background network mode; [wire] is its setting value. */
enum class BackgroundNet(val wire: String) {
    UNMETERED_ONLY("unmetered"),
    ANY("any"),
    ;

    companion object {
        /** The mode a setting value names; UNMETERED_ONLY when unset or unknown. */
        fun parse(value: String?): BackgroundNet = entries.firstOrNull { it.wire == value } ?: UNMETERED_ONLY
    }
}
