/*
 * Enumerates the plural message ids accepted by OcStrings.plural, which picks the form from the
 * count. Entry names keep a lowercase, catalog-style spelling, which is why the enum naming check
 * is suppressed on the class.
 */
package com.talsatix.ui.strings

/** Plural string resource ids. */
@Suppress("EnumNaming")
enum class OcPlural {
    live_hero_onstations,
    live_chart_plays,
    live_world_stations,
    surf_next_in,
    surf_picks_left,
    tune_rail_artists,
    tune_rail_topics,
    tune_pool_picked,
    tune_pool_need,
    hub_books_count,
    collections_item_count,
    player_up_next_count,
    show_set_seconds,
    show_set_minutes,
    list_view_stations_count,
    list_view_books_count,
    yours_plays,
    count_shows,
    book_chapter_count,
    create_limited,
    create_limited_hours,
    inbox_bell_unread,
    devices_confirm_all_body,
    alerts_new_count,
    desktop_notify_new_episodes,
    desktop_opml_done,
    desktop_record_os_missed_title,
    network_episodes_count,
    desktop_record_ready_deletes_in,
    desktop_record_ready_gaps,
    radio_guide_listen_on,
    desktop_local_feeds,
}
