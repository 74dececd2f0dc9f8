package com.talsatix.app.ui

import com.talsatix.ui.strings.OcStr

/**
 * Which guarded place the anonymous reader is standing in, so the wall can show that surface's own
 * title and body instead of one generic text.
 */
enum class JoinSurface(
    val title: OcStr?,
    val body: OcStr?,
) {
    /**
     * Title and body are always both set or both null; the string key names differ from the
     * surface names.
     */
    STATIONS(OcStr.join_favorite_title, OcStr.join_favorite_body),
    PODCASTS(OcStr.join_subscribe_title, OcStr.join_subscribe_body),
    BOOKS(OcStr.join_library_title, OcStr.join_library_body),
    SAVED(OcStr.join_save_episode_title, OcStr.join_save_episode_body),
    HISTORY(OcStr.join_history_title, OcStr.join_history_body),
    // No surface-specific text.
    YOU(null, null),
}
