/*
 * Defines one enum whose constants are lookup keys for on-screen text, with no properties or
 * methods, so each key is known only by its constant, its `name` (the lowercase text exactly as
 * written, such as "tab_search") and its ordinal (its position counting from 0 at tab_search). The
 * comments between entries group them by screen or feature but have no effect on the type.
 * `values()` and ordinals follow declaration order, so inserting or reordering entries shifts
 * every later ordinal. Renaming an entry changes the text `valueOf` accepts and breaks every
 * reference to the old name at compile time.
 */
package com.talsatix.ui.strings

/**
 * Stable keys for the strings the shell draws itself — navigation, gates,
 * auth, the player chrome.
 */
enum class OcStr {
    /** Tab labels + the top bar. */
    tab_search, tab_library, tab_you,
    /**
     * The top-bar keys follow the tab keys with no marker of their own. The KDoc block above
     * documents only tab_search, because KDoc attaches to the single declaration that follows it.
     */
    top_bar_back, top_bar_open_menu, top_bar_notifications, top_bar_create,
    /** Account hub. */
    you_title, you_view_profile, you_notifications, you_studio, you_my_stations,
    /**
     * valueOf matches names exactly and is case-sensitive, so "You_sign_in" throws
     * IllegalArgumentException instead of finding you_sign_in. The sign_in_ run that starts on the
     * next line is a separate family of constants.
     */
    you_settings, you_language, you_help, you_legal, you_sign_in,
    /**
     * Each sign-in state has its own constant (signing in, rate limited, unavailable), so a when
     * expression over OcStr used as a value must name each one or fall back to an else branch.
     */
    sign_in_subtitle, sign_in_signing_in, sign_in_rate_limited, sign_in_unavailable,
    /**
     * The ios_ keys sit inside the shared sign-in run. OcStr is one type, so any code that uses it
     * sees these constants along with the rest.
     */
    sign_in_continue_in_browser, sign_in_other_account, ios_sign_in_device_name,
    /**
     * sign_in_again and sign_in_try_again are distinct entries despite their near-identical names.
     * Merging them would remove one constant and break every reference to it at compile time.
     */
    ios_sign_in_failed, sign_in_again, sign_in_try_again, sign_in_signed_in_as, sign_in_cancel,
    device_limit_title, device_limit_message, account_suspended, account_inactive,
    /**
     * sign_out is the bare action key. The unsent, confirm and revoke variants on this line and
     * the next extend its name, so all the sign-out wording can be found by the sign_out_ prefix.
     */
    account_your_devices, app_update_needed, sign_out, sign_out_unsent_title,
    sign_out_unsent_message, sign_out_confirm, sign_out_revoke_pending,
    /**
     * The connection_ pair is a title followed by its description, a pattern that recurs later
     * (nearby_explain_title with nearby_explain_body, web_offline_title with web_offline_body).
     */
    connection_offline, connection_offline_description,
    /** Library. */
    library_stations, library_podcasts, library_books, library_segments,
    /**
     * library_empty_stations_title pairs with library_empty_stations. The podcast and book empty
     * keys on this line have no _title partner.
     */
    library_empty_stations_title, library_empty_stations, library_empty_podcasts, library_empty_books,
    library_row_more, library_row_open, library_remove_favorite, library_unfollow,
    library_syncing, library_unavailable,
    /**
     * library_empty_history_title and library_empty_history repeat the title-plus-body naming of
     * the stations empty state above.
     */
    library_clips, library_history, library_empty_history_title, library_empty_history,
    library_row_play, library_remove_history,
    /**
     * The library_clips_ keys differ from library_clips on the line above only by their suffix.
     * valueOf needs the full name, and a shared prefix gives no lookup fallback.
     */
    library_clips_empty, library_clips_unavailable, library_clips_more,
    /**
     * library_offer_title and library_offer_message go with library_offer_add and
     * library_offer_later on the next line, making four keys under one prefix.
     */
    library_clips_sign_in, library_offer_title, library_offer_message,
    library_offer_add, library_offer_later,
    /** Cross-screen action a11y labels. */
    station_add_favorite, station_remove_favorite, book_add_favorite, book_remove_favorite,
    /**
     * show_follow and show_following name the two states of one toggle, like the add/remove pairs
     * for stations and books just before them.
     */
    show_follow, show_following,
    /** Player. */
    player_reconnecting, player_stream_unreachable, player_episode_unplayable, player_chapter_unplayable,
    /**
     * player_conflict_ runs over this line and the next: a title, a message, two choices (take,
     * keep) and a chapter variant. Reordering them changes their ordinals but not their names.
     */
    player_conflict_title, player_conflict_message, player_conflict_take, player_conflict_keep,
    player_conflict_chapter,
    /** Home. */
    home_greeting_hello, home_greeting_morning, home_greeting_afternoon, home_greeting_evening, home_greeting_night,
    /**
     * home_greeting_ has six entries: the five on the previous line plus home_greeting_name here.
     * After hello come four time-of-day keys: morning, afternoon, evening, night.
     */
    home_greeting_name, home_filters_label, home_filter_all, home_filter_radio,
    /**
     * home_filter_ has four entries in this order: all, radio, podcasts, books. home_filters_label
     * on the line above is the label for the set, not a filter.
     */
    home_filter_podcasts, home_filter_books, home_surf_card, home_surf_hint,
    /**
     * home_shelf_ has four entries over this line and the next: trending, clips, podcasts, books.
     * home_surf_ has three (card, hint, play).
     */
    home_surf_play, home_play_item, home_live, home_shelf_trending, home_shelf_clips,
    home_shelf_podcasts, home_shelf_books,
    /** Surf the waves overlay. */
    surf_leave, surf_like, surf_not_for_me, surf_share, surf_switch_wave, surf_position,
    /** Wave names. */
    wave_pulse, wave_hype, wave_flow, wave_voices, wave_passport, wave_roots, wave_uncharted,
    /** Genre-hub hero copy. */
    live_hero_onair, live_hero_hottest, live_hero_featured,
    /**
     * live_hero_ has seven keys across the previous line and this one. tuneinnamed is written as
     * one word, and valueOf must be given exactly that spelling.
     */
    live_hero_tunein, live_hero_tuneinnamed, live_hero_byartist, live_hero_playingon,
    /**
     * live_chart_subtitle_short is a separate constant from live_chart_subtitle, so both forms can
     * be looked up independently.
     */
    live_onair_title, live_onair_subtitle, live_chart_title, live_chart_subtitle, live_chart_subtitle_short,
    live_chart_card_label, live_chart_new,
    live_hot_title, live_hot_playing_now,
    /**
     * live_shows_minutes carries no argument, because enum constants here hold no values. Any
     * number must be supplied by whatever formats the text.
     */
    live_shows_title, live_shows_minutes,
    live_world_title, live_world_subtitle, live_world_top_song,
    /** Home loading + play refusal. */
    home_offline, home_unavailable, home_retry, home_loading, home_play_failed,
    /**
     * home_opens_site is grouped with the home loading keys only by its position and prefix.
     */
    home_opens_site,
    home_bubble_label,
    /**
     * The surf_ prefix appears in two places: the overlay group earlier and this run.
     * surf_on/surf_off form a state pair and surf_next_wave/surf_previous_wave a direction pair.
     */
    surf_empty, surf_on, surf_off, surf_next_wave, surf_previous_wave, surf_auto, surf_keep_listening,
    /**
     * surf_scanning_stations and surf_scanning mirror car_scan_surfing_stations and
     * car_scan_surfing further down, each pairing a longer form with a shorter one.
     */
    surf_scanning_stations, surf_scanning,
    /** Tune flow. */
    tune_title, tune_open, tune_close, tune_back, tune_skip, tune_next,
    /**
     * tune_steps_ names five steps over this line and the next: wave, pool, topics, duel, mix.
     * Each has its own tune_<step>_ group later. tune_roots_ and tune_songs_ have no tune_steps_
     * entry.
     */
    tune_steps_label, tune_step_of, tune_steps_wave, tune_steps_pool,
    tune_steps_topics, tune_steps_duel, tune_steps_mix,
    /**
     * tune_wave_hint and tune_wave_hint_topics are separate constants. tune_rail_foot_device on
     * the next line is the only key with the tune_rail_ prefix.
     */
    tune_wave_title, tune_wave_sub, tune_wave_group_label, tune_wave_hint,
    tune_wave_hint_topics, tune_rail_foot_device, tune_wave_go, tune_wave_peek,
    /** Wave promises. */
    wave_promise_pulse, wave_promise_hype, wave_promise_flow, wave_promise_voices,
    /**
     * wave_promise_ lists the same seven waves as the wave_ names, in the same order. While both
     * runs stay contiguous, the ordinal gap between a wave_ key and its wave_promise_ partner is
     * the same for all seven.
     */
    wave_promise_passport, wave_promise_roots, wave_promise_uncharted,
    /**
     * tune_roots_ has five keys over this line and the next: in, change, choose, heading, needs.
     */
    tune_roots_in, tune_roots_change, tune_roots_choose,
    tune_roots_heading, tune_roots_needs,
    /**
     * tune_pool_title and tune_pool_sub each have a _roots variant. Removing either variant breaks
     * every reference to it, since the base key does not stand in for it.
     */
    tune_pool_title, tune_pool_title_roots, tune_pool_sub, tune_pool_sub_roots,
    tune_pool_nice, tune_pool_empty,
    /**
     * tune_duel_ has six keys. tune_duel_next and tune_duel_skip repeat the next/skip roles of
     * tune_next and tune_skip under their own names.
     */
    tune_duel_title, tune_duel_sub, tune_duel_vs, tune_duel_rank, tune_duel_next, tune_duel_skip,
    tune_songs_title, tune_songs_sub, tune_songs_pick,
    tune_topics_title, tune_topics_sub, tune_topics_empty,
    /**
     * tune_topics_label_ has eight entries over this line and the next two: talk, news, sports,
     * comedy, religious, culture, business, education.
     */
    tune_topics_label_talk, tune_topics_label_news, tune_topics_label_sports,
    tune_topics_label_comedy, tune_topics_label_religious, tune_topics_label_culture,
    tune_topics_label_business, tune_topics_label_education,
    /** Your-mix step. */
    tune_mix_title, tune_mix_tuned_with, tune_mix_sub, tune_mix_loading, tune_mix_empty,
    /**
     * tune_mix_save and tune_mix_saving pair an action with its in-progress label. The same
     * pairing appears as create_submit/create_sending and acct_save/acct_saving.
     */
    tune_mix_play, tune_mix_ride, tune_mix_save, tune_mix_saving,
    /**
     * tune_mix_note_device and tune_mix_note_account are separate alternatives. The enum gives no
     * default, so both entries must exist for either to be used.
     */
    tune_mix_note_device, tune_mix_note_account, tune_mix_failed,
    /** Readable recommendation reasons. */
    tune_reasons_same_music, tune_reasons_listeners_also, tune_reasons_your_taste, tune_reasons_on_air_picks,
    /**
     * tune_reasons_ has seven entries across the previous line and this one.
     */
    tune_reasons_rising, tune_reasons_session_like, tune_reasons_explore,
    /**
     * tune_picked and tune_not_picked form a state pair. tune_loading is separate from
     * tune_mix_loading even though both carry a loading suffix.
     */
    tune_picked, tune_not_picked, tune_loading,
    /** Station overlay. */
    station_about, station_stream, station_language, station_website, station_not_found_desc,
    /**
     * station_retry sits among the station error keys (offline, unavailable, no stream).
     * station_not_found_desc is on the line above.
     */
    station_retry, station_more_on_site, station_offline, station_unavailable, station_no_stream,
    /** Opening buffer. */
    opening_connecting, opening_slow, opening_buffering, opening_stuck,
    /**
     * opening_ runs in the written order connecting, slow, buffering, stuck, followed by try
     * again, similar, stop and busy.
     */
    opening_try_again, opening_similar, opening_stop, opening_busy,
    /**
     * search_field_hint is declared in this group despite its search_ prefix. Grouping comments
     * only organise the source and do not affect which constants exist.
     */
    search_field_hint,
    /** Search start state. */
    search_recent, search_clear_recent, search_suggestions, search_no_suggestions,
    search_browse_title,
    /** Browse tiles. */
    search_tile_radio, search_tile_genres, search_tile_locations, search_tile_podcasts,
    /**
     * search_tile_ has six entries: radio, genres, locations, podcasts, audiobooks, collections.
     */
    search_tile_audiobooks, search_tile_collections,
    /** Search results. */
    search_results_row, search_results_for, search_tab_all, search_tab_radio, search_tab_podcast,
    /**
     * search_load_more matches hub_load_more, browse_load_more and inbox_load_more as separate
     * per-screen keys, not one shared constant.
     */
    search_searching, search_no_results, search_try_adjusting, search_load_more,
    search_offline, search_unavailable,
    /**
     * search_sort and search_sort_by differ only by suffix. search_relevance, search_popularity
     * and search_newest across this line and the next are three sort keys.
     */
    search_clear, search_sort, search_sort_by, search_relevance, search_popularity,
    /**
     * search_clear_filters is distinct from search_clear on the previous line. Each is looked up
     * by its own full name.
     */
    search_newest, search_verified, search_filters, search_clear_filters,
    /**
     * Four filter-dimension keys: genre, category, country, language.
     */
    search_genre, search_category, search_country, search_language,
    /** Browse. */
    browse_trending, browse_trending_sub, browse_genres, browse_countries,
    /**
     * browse_stations_count holds no number itself. A count has to be added by whatever turns the
     * key into text.
     */
    browse_stations_count, browse_load_more,
    /**
     * browse_all_stations and browse_other_genres close the browse run before its offline and
     * unavailable keys.
     */
    browse_all_stations, browse_other_genres,
    browse_offline, browse_unavailable,
    /** Book. */
    book_chapters, book_play, book_play_part, book_resume, book_hours_minutes, book_minutes,
    /**
     * book_offline and book_unavailable follow the offline/unavailable pairing used by station,
     * show, episode, artist, charts, collections, clip and radio_guide.
     */
    book_about, book_chapter, book_not_found, book_offline, book_unavailable, book_no_chapters,
    /** Show list chrome. */
    show_sort_aria, show_sort_series, show_sort_newest, show_sort_oldest, show_season_head,
    /**
     * episode_may_like and book_ai_narration sit in the show-list group even though neither uses
     * the show_ prefix.
     */
    episode_may_like, book_ai_narration,
    /** Show + episode. */
    show_by, show_play_latest, show_play_start, show_episodes, show_about, show_read_more,
    /**
     * show_min, show_hr and show_hr_min on the next line are three separate duration keys.
     * Choosing between them is left to the caller.
     */
    show_show_less, show_website, show_season_ep, show_ep, show_trailer, show_bonus,
    show_min, show_hr, show_hr_min, show_play_aria, show_no_episodes, show_episode_count,
    show_not_found, show_offline, show_unavailable,
    /**
     * episode_ keys are split between this group and the episode_page_ group further down, which
     * uses its own prefix.
     */
    episode_not_found, episode_play, episode_description, episode_back,
    episode_offline, episode_unavailable,
    /** Player chrome. */
    player_play, player_pause, player_stop,
    /** Video. */
    video_window_title, video_watch, video_none, video_find, video_search_youtube,
    /**
     * video_ keys are declared here and again in the desktop video window group further down
     * (video_title, video_close and others), all as one flat set.
     */
    video_open_failed, video_retry, video_opens_on_youtube, video_plays_here, video_embed_blocked,
    video_play_failed, video_watch_on_youtube, video_play_prompt,
    /**
     * player_ keys appear in three places: reconnecting and conflict, play/pause/stop, and this
     * speed and sleep run.
     */
    player_loading, player_speed_value, player_up_next,
    player_speed_title, player_sleep_title, player_sleep_off,
    /**
     * player_sleep_end here and player_sleep_end_chapter with the now-playing chapter keys are
     * separate constants.
     */
    player_sleep_minutes, player_sleep_end,
    /** Queue sheet. */
    queue_empty, queue_play, queue_more, queue_play_next, queue_remove, queue_move_up, queue_move_down,
    /**
     * actions_cancel is the only actions_ key. sign_in_cancel and post_photos_cancel are their own
     * constants.
     */
    actions_cancel,
    /** The detached mini player. */
    mini_label, mini_open, mini_tucked, mini_more, mini_move_side,
    /**
     * mini_move_side, mini_move_top and mini_move_bottom across the previous line and this one
     * name three positions, with mini_tuck after them.
     */
    mini_move_top, mini_move_bottom, mini_tuck,
    /**
     * mini_continue has two suffixed variants, left and live.
     */
    mini_continue, mini_continue_left, mini_continue_live,
    mini_open_restored,
    /** The now-playing screen. */
    np_label, np_close, np_view_open, np_view_close,
    /**
     * np_up_next_edit and np_up_next_done form an edit-mode pair. np_in_up_next is a separate
     * state key.
     */
    np_up_next_edit, np_up_next_done, np_in_up_next,
    /**
     * np_elapsed and np_remaining are paired time keys. np_seek and np_speed follow as control
     * keys.
     */
    np_more, np_live, np_elapsed, np_remaining, np_seek, np_speed,
    /** Taste reset. */
    taste_reset_action, taste_reset_hint, taste_reset_account,
    /** Directory hub tabs + load-more. */
    hub_tab_podcasts, hub_tab_trending, hub_tab_genres, hub_tab_languages,
    /**
     * hub_tab_ has eight tabs across the previous line and this one: podcasts, trending, genres,
     * languages, true_crime, books, featured, ai_read. hub_podcasts_count is not one of them.
     */
    hub_tab_true_crime, hub_tab_books, hub_tab_featured, hub_tab_ai_read, hub_podcasts_count,
    hub_load_more,
    /** Charts + artist. */
    nav_artist, charts_breadcrumb, clip_eyebrow,
    /**
     * artist_stat_ has four entries over this line and the next: airplays, stations, countries,
     * plays.
     */
    artist_top_songs, artist_top_stations, artist_about, artist_stat_airplays,
    artist_stat_stations, artist_stat_countries, artist_stat_plays, artist_playing_now,
    /**
     * artist_show_stations and artist_hide_stations form a toggle pair.
     */
    artist_offline, artist_unavailable, artist_not_found, artist_show_stations, artist_hide_stations,
    /**
     * charts_last24h here and charts_last7d on the last charts line cover the two periods.
     * charts_today and charts_week are separate labels for them.
     */
    charts_intro, charts_songs, charts_artists, charts_last24h, charts_empty, charts_empty_body,
    charts_on_stations, charts_rank_of, charts_offline, charts_unavailable,
    charts_today, charts_week, charts_last7d, charts_intro_week,
    /** Collection detail. */
    collections_title, collections_description, collections_not_found, collections_not_found_desc,
    /**
     * collections_badge_ uses singular podcast/audiobook, while collections_filter_ later uses the
     * plurals. collections_pill_ repeats the badge spellings, so the names are not
     * interchangeable.
     */
    collections_badge_radio, collections_badge_podcast, collections_badge_audiobook, collections_badge_music,
    collections_by, collections_empty, collections_offline, collections_unavailable,
    /** Clip. */
    clip_from, clip_listen_full, clip_listen_full_chapter,
    clip_not_found, clip_meta, clip_offline, clip_unavailable,
    /**
     * home_charts_all is declared among the clip keys. Its position does not tie it to them.
     */
    home_charts_all,
    /** The shared link-opened toast, and the queue panel. */
    common_opens_browser, queue_label, queue_menu, queue_add, queue_play_next_done, queue_add_done, queue_reorder,
    /**
     * go_to_ has three targets: show, episode, book. latest_go_to_show later is a separate key.
     */
    go_to_show, go_to_episode, go_to_book,
    queue_full, queue_live_badge,
    /** Cross-screen item actions. */
    item_menu, item_favourite, item_unfavourite, item_follow, item_unfollow, item_share,
    /**
     * queue_current and the np_ keys on this line are declared in the item-actions group, away
     * from their prefix families.
     */
    item_sign_in_reason, queue_current, np_details, np_section_unavailable,
    /** Navigation and footer. */
    home_see_all, nav_more, nav_blog, nav_tv,
    /**
     * footer_ has seven entries, and the block continues with the "More" page keys on the next
     * lines.
     */
    footer_contact, footer_terms, footer_privacy, footer_copyright, footer_dmca, footer_about, footer_radio_guide,
    /* "More" page sections. */
    more_section_browse, more_section_read, more_section_account, more_section_help,
    /* In-app web. */
    web_offline_title, web_offline_body, web_error_title, web_retry, web_loading,
    /**
     * more_legal_expanded and more_legal_collapsed form a state pair. Both must stay declared to
     * cover either state.
     */
    more_legal_expanded, more_legal_collapsed,
    /* Signed-out "You". */
    you_signed_out_title, you_library, you_listening, you_reset_taste_hint,
    /**
     * hub_search_ has three scopes: stations, podcasts, audiobooks. hub_from_your_shows follows.
     */
    hub_search_stations, hub_search_podcasts, hub_search_audiobooks, hub_from_your_shows,
    /* Downloads. */
    downloads_segment, downloads_empty, downloads_download, downloads_download_book,
    /**
     * downloads_waiting_network and the downloads_data_ keys (title, body, now, wait) go together
     * across this line and the next.
     */
    downloads_queued, downloads_waiting_network, downloads_data_title, downloads_data_body,
    downloads_data_now, downloads_data_wait, downloads_progress, downloads_book_progress,
    /**
     * downloads_failed and downloads_failed_space are distinct failure keys. downloads_no_space on
     * the next line is a third, separate constant.
     */
    downloads_done, downloads_failed, downloads_failed_space, downloads_retry,
    downloads_remove, downloads_remove_book, downloads_no_space, downloads_stream_only,
    downloads_chapters, downloads_channel_name,
    /* Automatic downloads. */
    auto_downloads_card, auto_downloads_switch, auto_downloads_switch_hint,
    /**
     * auto_downloads_after_listen and auto_downloads_switch each have a _hint partner, the same
     * pairing as the prefs_ keys later.
     */
    auto_downloads_after_listen, auto_downloads_after_listen_hint,
    auto_downloads_net_title, auto_downloads_net_wifi, auto_downloads_net_any, auto_downloads_net_ios_note,
    /**
     * auto_downloads_count and auto_downloads_cap each have a _value partner for the displayed
     * amount.
     */
    auto_downloads_count, auto_downloads_count_value, auto_downloads_cap, auto_downloads_cap_value,
    auto_downloads_usage, auto_downloads_waiting_wifi, auto_downloads_cap_reached,
    /**
     * auto_downloads_show has a _hint partner. auto_downloads_marker on the next line ends the
     * group.
     */
    auto_downloads_no_space, auto_downloads_outage, auto_downloads_show, auto_downloads_show_hint,
    auto_downloads_marker,
    /* Up Next queue management. */
    queue_clear, queue_swipe_remove, queue_remove_action, queue_count_cap,
    /**
     * queue_ keys are spread over several groups (queue sheet, queue panel, item actions and
     * here). They share only the prefix.
     */
    queue_library_title, queue_auto_title, queue_auto_summary, queue_not_now,
    queue_context_title, queue_context_left, queue_context_one, queue_context_stop,
    /* Sound settings. */
    sound_title, sound_speed, sound_trim_silence, sound_trim_silence_hint, sound_time_saved,
    /**
     * sound_voice_boost has a _hint partner, as do sound_trim_silence, sound_even_volume,
     * sound_clear_voice and sound_mono.
     */
    sound_voice_boost, sound_voice_boost_hint, sound_boost_unavailable, sound_playback_card,
    /**
     * Skip keys come in long and _short forms for back and forward, four constants in all.
     */
    sound_skip_back, sound_skip_forward, sound_skip_back_short, sound_skip_forward_short,
    sound_back_desc, sound_forward_desc, sound_length, sound_advanced,
    sound_even_volume, sound_even_volume_hint, sound_clear_voice, sound_clear_voice_hint,
    sound_mono, sound_mono_hint,
    /**
     * show_set_even and show_set_clear belong to the show_set_ family, whose other members are in
     * the per-show settings group.
     */
    show_set_even, show_set_clear,
    /* Show page. */
    show_page_left, show_page_played, show_page_unplayed_count, show_page_filter_unplayed,
    /**
     * show_page_filter_ has three options: unplayed, downloaded, saved.
     */
    show_page_filter_downloaded, show_page_filter_saved, show_page_no_match, show_page_show_all,
    show_page_settings, show_page_mark_played, show_page_mark_unplayed, show_page_row_actions,
    /**
     * show_page_play_left and show_page_play_again are distinct play labels. show_page_now_playing
     * and show_page_paused are playback-state keys.
     */
    show_page_play_left, show_page_play_again, show_page_now_playing, show_page_paused,
    /**
     * show_page_pause_item and show_page_resume_item form an action pair.
     */
    show_page_pause_item, show_page_resume_item,
    /* Episode page. */
    episode_page_play, episode_page_resume, episode_page_play_again, episode_page_min_left,
    /**
     * episode_page_up_next and episode_page_in_up_next pair an action with its resulting state,
     * like np_up_next and np_in_up_next elsewhere.
     */
    episode_page_played, episode_page_progress, episode_page_up_next, episode_page_in_up_next,
    episode_page_notes, episode_page_links, episode_page_open_link, episode_page_play_from,
    episode_page_share,
    /* Now-playing tabs and chapters. */
    np_tab_artwork, np_tab_chapters, np_tab_notes, np_tab_transcript,
    /**
     * np_prev_chapter and np_next_chapter use "prev", while np_previous and np_previous_item later
     * spell it out. valueOf accepts only the exact spelling.
     */
    np_prev_chapter, np_next_chapter, player_sleep_end_chapter,
    np_chapter_play, np_chapter_now, np_chapter_of, np_time_left,
    /**
     * np_seek_state has a _chapter variant. np_speed_action is separate from np_speed.
     */
    np_seek_state, np_seek_state_chapter, np_back_to, np_speed_action, np_chapter_link,
    /* Per-show settings. */
    show_set_skip_intro, show_set_skip_ending, show_set_off, show_set_row_desc,
    /**
     * show_set_app_speed_row and show_set_app_speed_chip are two forms of the same setting under
     * different suffixes.
     */
    show_set_speed, show_set_app_speed_row, show_set_app_speed_chip, show_set_trim,
    show_set_boost, show_set_app_setting, show_set_on, show_set_footer, show_set_footer_computer,
    /**
     * show_set_new_value_ and show_set_new_chip_ each have three parallel entries in the same
     * order: off, top, library.
     */
    show_set_new_episodes, show_set_new_value_off, show_set_new_value_top, show_set_new_value_library,
    show_set_new_chip_off, show_set_new_chip_top, show_set_new_chip_library, show_set_new_follow_hint,
    /* Transcript. */
    transcript_title, transcript_read, transcript_provided, transcript_generated,
    /**
     * transcript_matches and transcript_many_matches are separate keys. Picking between them
     * depends on the match count outside this enum.
     */
    transcript_search, transcript_close_search, transcript_matches, transcript_many_matches,
    transcript_no_matches, transcript_next, transcript_previous, transcript_jump_to_now,
    /**
     * transcript_untimed, transcript_play_from and transcript_line end the transcript run.
     */
    transcript_untimed, transcript_play_from, transcript_line,
    /* Library podcast views. */
    library_more, library_more_title, library_latest_tab, library_shows_tab, library_podcast_views,
    /* Latest episodes. */
    latest_mark_all, latest_mark_all_title, latest_mark_all_message, latest_mark_all_confirm,
    /**
     * latest_mark_all_ has title, message and confirm keys.
     */
    latest_empty_none, latest_browse, latest_caught_up, latest_caught_up_hint, latest_offline,
    latest_today, latest_yesterday, latest_row_lead, latest_go_to_show,
    latest_pin, latest_unpin, latest_unfollow,
    /**
     * latest_tile_ has four entries: unplayed, pinned, pinned_unplayed, menu.
     */
    latest_tile_unplayed, latest_tile_pinned, latest_tile_pinned_unplayed, latest_tile_menu,
    /* Saved episodes and bookmarks. */
    saved_save, saved_saved, saved_save_episode, saved_remove, saved_segment,
    /**
     * saved_episodes_tab and saved_bookmarks_tab pair with saved_empty_episodes and
     * saved_empty_bookmarks.
     */
    saved_episodes_tab, saved_bookmarks_tab, saved_views, saved_empty_episodes, saved_empty_bookmarks,
    saved_bookmarks_title, saved_bookmark_default, saved_bookmark_play, saved_bookmark_more,
    /**
     * saved_edit_note, saved_remove_bookmark and saved_add_bookmark_at are bookmark actions.
     * saved_menu_bookmarks is the menu key.
     */
    saved_edit_note, saved_remove_bookmark, saved_add_bookmark_at, saved_menu_bookmarks,
    /**
     * saved_note_ has four entries over this line and the next: title, label, save, skip.
     */
    saved_share_at, saved_share_title, saved_note_title, saved_note_label, saved_note_save,
    saved_note_skip, saved_row_spoken,
    /* List/grid toggle. */
    list_view_as_grid, list_view_as_list, list_view_state_list, list_view_state_grid,
    /* Now-playing live radio. */
    np_live_radio, np_listening_for, np_on_air, np_songs, np_song_history, np_share,
    /**
     * np_menu_ has four entries: item, playback, share, feedback. np_share on the line above is
     * separate from np_menu_share.
     */
    np_menu_item, np_menu_playback, np_menu_share, np_menu_feedback, np_report,
    np_more_like_this, np_not_for_me, np_clear_queue, np_thanks, np_playing_from,
    /**
     * np_sleep_short and np_sleep_button are distinct constants next to the player_sleep_ keys
     * declared earlier.
     */
    np_on_air_desc, np_next_up, np_previous_item, np_previous, np_sleep_short, np_sleep_button,
    /* Nearby. */
    nearby_tab, nearby_tab_hot, nearby_tab_hot_label, nearby_tab_trending,
    /**
     * nearby_explain_title and nearby_explain_body pair title and body.
     * desktop_nearby_explain_body on the next line is a desktop variant of the body only.
     */
    nearby_use_location, nearby_open_settings, nearby_explain_title, nearby_explain_body,
    desktop_nearby_explain_body,
    nearby_explain_continue, nearby_explain_not_now, nearby_basis_region, nearby_basis_device,
    nearby_empty, nearby_failed, nearby_list_title,
    /**
     * Four distance keys: nearby_km, nearby_mi and their nearby_under_ variants.
     */
    nearby_km, nearby_mi, nearby_under_km, nearby_under_mi,
    nearby_tabs,
    more_section_listen, more_section_discover,
    /**
     * yours_ keys continue on the next line with three tab entries and yours_library_tabs.
     */
    yours_tab, yours_tab_label, yours_list_title, yours_favourite, yours_stop_location,
    yours_favourites_tab, yours_played_tab, yours_library_tabs,
    /* Station details. */
    station_just_played, station_details, station_location, station_frequency, station_social,
    /**
     * tab_home is declared here, far from tab_search, tab_library and tab_you at the top, so in
     * values() order the tab keys are not contiguous.
     */
    tab_home, count_filter_countries, count_filter_genres, count_filter_languages, count_no_matches,
    count_col_stations, count_col_shows, count_col_books,
    /**
     * count_sort_ has two options (popular, az) and count_region_ has two (all, other).
     */
    count_sort_popular, count_sort_az, count_top_genres, count_all_genres, count_region_all, count_region_other,
    book_resume_chapter,
    /* Clip stories. */
    clip_story_close, clip_story_next, clip_story_previous, clip_story_pause, clip_story_play,
    /**
     * clip_story_ has nine entries across the previous line and this one.
     */
    clip_story_position, clip_story_share, clip_story_label, clip_finding, clip_drift_moved,
    clip_play_episode_from, clip_play_failed, clip_listen_around, clip_card_unavailable,
    /**
     * clip_ring_new and clip_ring_seen form a state pair.
     */
    clip_explicit, clip_ring_new, clip_ring_seen,
    /* Collections list. */
    collections_filter_radio, collections_filter_podcasts, collections_filter_audiobooks,
    /**
     * collections_filter_ has four entries: radio, podcasts, audiobooks, music.
     */
    collections_filter_music, collections_featured, collections_all, collections_none,
    collections_pill_radio, collections_pill_podcast, collections_pill_audiobook, collections_pill_music,
    collections_featured_card,
    /* Add-a-station form. */
    create_title, create_intro, create_draft_kept,
    /**
     * create_card_ has four sections: station, where, about, you.
     */
    create_card_station, create_card_where, create_card_about, create_card_you,
    create_required_label, create_required_note,
    create_name, create_stream_url, create_website, create_frequency, create_country,
    create_country_pick, create_region, create_city, create_genre, create_language,
    create_description, create_your_name, create_email, create_notes, create_counter,
    /**
     * create_hint_ has ten entries over this line and the next two. Each hint key's suffix matches
     * a create_ field name above, such as create_hint_email for create_email.
     */
    create_hint_name, create_hint_stream, create_hint_website, create_hint_frequency,
    create_hint_genre, create_hint_language, create_hint_description, create_hint_your_name,
    create_hint_email, create_hint_notes,
    /**
     * create_err_ has ten entries. The stream and email errors are each split into _required and
     * _invalid.
     */
    create_err_name, create_err_stream_required, create_err_stream_invalid,
    create_err_country_required, create_err_email_required, create_err_email_invalid,
    create_err_duplicate, create_err_website, create_err_country_unknown, create_err_too_long,
    /**
     * create_reason_ has three entries: missing, fix, offline. acct_reason_ later has three as
     * well (unchanged, fix, offline).
     */
    create_submit, create_sending, create_reason_missing, create_reason_fix, create_reason_offline,
    create_country_title, create_countries_loading, create_countries_failed, create_countries_retry,
    create_failed, create_paused, create_offline, create_rejected,
    create_success_title, create_success_body, create_done, create_add_another,
    /**
     * create_discard_ has title and body, with create_keep_editing as the other choice.
     */
    create_discard, create_discard_title, create_discard_body, create_keep_editing, create_clear_field,
    /* Inbox. */
    inbox_mark_all, inbox_empty, inbox_load_more, inbox_delete, inbox_unread, inbox_error,
    inbox_offline, inbox_mark_read, inbox_row_menu, inbox_action_failed, inbox_bell_many,
    /**
     * inbox_age_ runs from now to years in increasing unit order across this line and the next.
     * With seven contiguous entries, inbox_age_years.ordinal - inbox_age_now.ordinal is 6.
     */
    inbox_age_now, inbox_age_minutes, inbox_age_hours, inbox_age_days, inbox_age_weeks,
    inbox_age_months, inbox_age_years,
    /* Signed-in devices. */
    devices_this, devices_signed_in, devices_last_used, devices_last_used_now, devices_others,
    /**
     * devices_last_used has a _now variant. devices_sign_out has _name and _everywhere variants.
     */
    devices_unnamed, devices_sign_out, devices_sign_out_name, devices_sign_out_everywhere,
    /**
     * devices_confirm_ has title, body and all_title keys.
     */
    devices_confirm_title, devices_confirm_body, devices_confirm_all_title, devices_empty,
    devices_error, devices_offline, devices_offline_action, devices_wait_title, devices_wait_body,
    devices_open_site, devices_unavailable,
    /* Preferences. */
    prefs_email_language, prefs_email_language_hint, prefs_follow_site, prefs_save_failed,
    /**
     * prefs_offline has an _action partner, the same as devices_offline.
     */
    prefs_error, prefs_offline, prefs_offline_action, prefs_unavailable,
    prefs_group_profile, prefs_group_cards, prefs_group_alerts, prefs_never_note,
    /**
     * The prefs_ toggles each come with a _hint partner declared right after them. There are
     * fifteen such pairs from prefs_profile_public through prefs_station_live, with
     * prefs_community the unpaired key among them.
     */
    prefs_profile_public, prefs_profile_public_hint, prefs_search_indexed, prefs_search_indexed_hint,
    prefs_allow_follows, prefs_allow_follows_hint, prefs_show_about, prefs_show_about_hint,
    prefs_show_stats, prefs_show_stats_hint, prefs_show_history, prefs_show_history_hint,
    prefs_show_heatmap, prefs_show_heatmap_hint, prefs_show_podcasts, prefs_show_podcasts_hint,
    prefs_show_audiobooks, prefs_show_audiobooks_hint, prefs_show_collections, prefs_show_collections_hint,
    prefs_show_badges, prefs_show_badges_hint, prefs_show_posts, prefs_show_posts_hint,
    prefs_show_activity, prefs_show_activity_hint, prefs_show_follows, prefs_show_follows_hint,
    prefs_community, prefs_station_live, prefs_station_live_hint,
    /* Account settings. */
    acct_title, acct_change_photo, acct_remove_photo, acct_avatar_of,
    acct_group_profile, acct_group_preferences, acct_group_devices, acct_group_security,
    /**
     * acct_row_ has twelve entries across this line and the next two.
     */
    acct_row_name, acct_row_username, acct_row_bio, acct_row_location, acct_row_website,
    acct_not_set, acct_row_privacy, acct_row_email_language, acct_row_devices,
    acct_row_password, acct_row_email, acct_row_delete,
    acct_save, acct_saving, acct_hint_bio, acct_hint_username, acct_hint_website,
    acct_reason_unchanged, acct_reason_fix, acct_reason_offline,
    /**
     * acct_err_ has fourteen entries over this line and the next two. acct_err_cooldown has a
     * _soon variant.
     */
    acct_err_too_long, acct_err_too_short, acct_err_chars, acct_err_url, acct_err_control,
    acct_err_taken, acct_err_unavailable, acct_err_cooldown, acct_err_cooldown_soon,
    acct_err_invalid, acct_err_conflict, acct_err_limited, acct_err_paused, acct_err_failed,
    acct_not_available, acct_open_on_site, acct_load_error, acct_offline,
    /**
     * acct_photo_ has six outcomes across this line and the next: uploading, saved, removed,
     * too_big, unsupported, unreadable.
     */
    acct_photo_uploading, acct_photo_saved, acct_photo_removed, acct_photo_too_big,
    acct_photo_unsupported, acct_photo_unreadable,
    acct_remove_title, acct_remove_body, acct_remove,
    /* Alerts. */
    alerts_switch_title, alerts_switch_hint, alerts_device_group, alerts_denied,
    /**
     * alerts_channel_name and downloads_channel_name are separate keys for two channels.
     */
    alerts_open_settings, alerts_channel_name,
    nav_community,
    /**
     * appweb_ has three entries: unavailable_body, stay, open_browser.
     */
    appweb_unavailable_body, appweb_stay, appweb_open_browser,
    /* Post photos. */
    post_photos_title, post_photos_progress, post_photos_cancel, post_photos_sheet_title,
    /**
     * post_photos_ has six entries over the previous line and this one.
     */
    post_photos_take, post_photos_choose,
    /* Ratings. */
    rating_up, rating_down, rating_needs_sign_in, rating_offline, rating_not_yet,
    /**
     * rating_ has seven entries across the previous line and this one.
     */
    rating_failed, rating_limited,
    /* Desktop sign-in. */
    desktop_sign_in_continue_in_browser, desktop_sign_in_browser_failed, desktop_sign_in_copy_link,
    desktop_sign_in_return_title, desktop_sign_in_return_done, desktop_sign_in_return_failed,
    desktop_sign_in_return_cancelled, desktop_sign_in_interrupted, desktop_sign_in_expired,
    /**
     * desktop_sign_in_name_ has four entries: windows, mac, linux, other.
     */
    desktop_sign_in_name_windows, desktop_sign_in_name_mac, desktop_sign_in_name_linux,
    desktop_sign_in_name_other,
    /**
     * sheet_close and sheet_pane are declared inside the desktop sign-in run. Only position places
     * them there.
     */
    sheet_close, sheet_pane,
    desktop_sign_in_until_quit, desktop_sign_in_other_account, desktop_sign_in_unsent_message,
    desktop_sign_in_revoke_pending, desktop_sign_in_keyring_label,
    desktop_app_already_running,
    /* Desktop tray. */
    desktop_tray_show, desktop_tray_hide, desktop_tray_quit, desktop_tray_recents,
    /**
     * desktop_tray_ is continued by the recordings keys in a later group.
     */
    desktop_tray_favorites, desktop_tray_empty, desktop_tray_continue, desktop_tray_latest,
    /* Desktop notifications. */
    desktop_notify_open, desktop_notify_switch_title, desktop_notify_switch_hint,
    /**
     * desktop_notify_offer_ has four entries: title, body, yes, no.
     */
    desktop_notify_offer_title, desktop_notify_offer_body, desktop_notify_offer_yes, desktop_notify_offer_no,
    desktop_auto_hint,
    /* Desktop window controls. */
    desktop_window_minimise, desktop_window_forward, desktop_window_close, desktop_window_detach,
    /**
     * desktop_window_ has ten entries across this line and the previous one.
     */
    desktop_window_attach, desktop_window_keep_on_top, desktop_window_wide, desktop_window_compact,
    desktop_app_open_source_notices,
    /* Volume. */
    np_volume, np_mute, np_unmute, np_volume_percent,
    /**
     * shelf_previous and shelf_next are declared with the volume keys.
     */
    shelf_previous, shelf_next,
    /* Desktop keyboard shortcuts. */
    desktop_keys_title, desktop_keys_play_pause, desktop_keys_skip_back, desktop_keys_skip_forward,
    desktop_keys_chapter_previous, desktop_keys_chapter_next, desktop_keys_slower, desktop_keys_faster,
    desktop_keys_bookmark, desktop_keys_copy_link, desktop_keys_volume, desktop_keys_mute,
    /**
     * desktop_keys_key_ has four entries over this line and the next: space, ctrl, shift, esc.
     */
    desktop_keys_back, desktop_keys_help, desktop_keys_key_space, desktop_keys_key_ctrl,
    desktop_keys_key_shift, desktop_keys_key_esc, desktop_keys_link_copied, desktop_keys_no_link,
    desktop_keys_bookmarked,
    /**
     * search_on_computer ends the keyboard-shortcuts run despite its search_ prefix.
     */
    search_on_computer,
    /* Desktop-only settings. */
    desktop_opml_export, desktop_opml_hint, desktop_opml_dialog, desktop_opml_none, desktop_opml_failed,
    /**
     * desktop_opml_ import keys are declared later in their own group.
     */
    desktop_opml_signin,
    /* Transcription toggle + its status line. */
    desktop_transcribe_switch_title, desktop_transcribe_switch_hint, desktop_transcribe_model_download,
    /**
     * desktop_transcribe_model_ has five entries over this line and the next: download, hint,
     * downloading, failed, remove.
     */
    desktop_transcribe_model_hint, desktop_transcribe_model_downloading, desktop_transcribe_model_failed,
    desktop_transcribe_model_remove, desktop_transcribe_progress, desktop_transcribe_waiting,
    /* Desktop tray: recordings list + the quit-while-recording dialog. */
    desktop_tray_recordings, desktop_tray_quit_recording_title, desktop_tray_quit_recording_body,
    /**
     * desktop_tray_quit_recording_ has four entries across the previous line and this one.
     */
    desktop_tray_quit_recording_stop, desktop_tray_quit_recording_keep,
    /* OS-level scheduled recordings. */
    desktop_record_os_start_title, desktop_record_os_start_body, desktop_record_os_ready_title,
    desktop_record_os_ready_body, desktop_record_os_open, desktop_record_os_missed_body,
    desktop_record_os_missed_body_asleep, desktop_record_os_failed_title,
    /**
     * desktop_record_os_reason_ has four entries: network, disk_full, cap_reached, unsupported.
     */
    desktop_record_os_reason_network, desktop_record_os_reason_disk_full,
    desktop_record_os_reason_cap_reached, desktop_record_os_reason_unsupported,
    /**
     * desktop_record_os_duration_ has an hm form and an m form, while desktop_record_duration_h
     * appears later in a different group.
     */
    desktop_record_os_duration_hm, desktop_record_os_duration_m,
    /* Networks. */
    network_eyebrow, network_all_shows, network_sort_latest, network_website, network_truncated,
    /* Recording Center. */
    desktop_record_segment, desktop_record_menu_row, desktop_record_sheet_title, desktop_record_schedule,
    desktop_record_save, desktop_record_delete_schedule, desktop_record_change, desktop_record_shows,
    desktop_record_show_chip, desktop_record_day_today, desktop_record_day_tomorrow,
    desktop_record_timeline, desktop_record_timeline_hint, desktop_record_handle_start,
    /**
     * desktop_record_time_range and desktop_record_station_time come between the handle keys and
     * the time_ keys.
     */
    desktop_record_handle_end, desktop_record_time_range, desktop_record_station_time,
    desktop_record_time_edit, desktop_record_time_start, desktop_record_time_end,
    desktop_record_time_hint, desktop_record_time_invalid,
    /**
     * desktop_record_repeat_ has four options over this line and the next: once, weekdays, weekly,
     * custom.
     */
    desktop_record_repeat, desktop_record_repeat_once, desktop_record_repeat_weekdays,
    desktop_record_repeat_weekly, desktop_record_repeat_custom,
    desktop_record_name, desktop_record_auto_name, desktop_record_padding, desktop_record_footer,
    desktop_record_size_mb, desktop_record_size_gb, desktop_record_duration_h,
    /**
     * desktop_record_notice_ has seven entries across this line and the next two.
     */
    desktop_record_notice_sleep, desktop_record_notice_running, desktop_record_notice_autostart,
    desktop_record_notice_overlap, desktop_record_notice_opt_out, desktop_record_notice_too_long,
    desktop_record_notice_unavailable,
    /**
     * desktop_record_consent_ has seven entries over this line and the next two.
     */
    desktop_record_consent_title, desktop_record_consent_one, desktop_record_consent_two,
    desktop_record_consent_three, desktop_record_consent_terms, desktop_record_consent_accept,
    desktop_record_consent_decline,
    /**
     * desktop_record_picker_ has seven entries across this line and the next two.
     */
    desktop_record_picker_title, desktop_record_picker_search, desktop_record_picker_favorites,
    desktop_record_picker_recents, desktop_record_picker_results, desktop_record_picker_empty,
    desktop_record_picker_hint,
    /* Segments tab. */
    desktop_record_segment_title, desktop_record_segment_new,
    /* Recording Center sections. */
    desktop_record_now_title, desktop_record_upcoming_title, desktop_record_ready_title,
    desktop_record_not_recorded_title, desktop_record_clear, desktop_record_stop,
    /**
     * desktop_record_badge_ has two entries on the next line: recording and scheduled.
     */
    desktop_record_recording_elapsed, desktop_record_on_station, desktop_record_recording_until,
    desktop_record_badge_recording, desktop_record_badge_scheduled, desktop_record_delete_schedule_for,
    /**
     * desktop_record_when_ has five entries over this line and the next: today, tonight, tomorrow,
     * day, repeat.
     */
    desktop_record_name_at_station, desktop_record_when_today, desktop_record_when_tonight,
    desktop_record_when_tomorrow, desktop_record_when_day, desktop_record_when_repeat,
    /* Ready-shelf lines. */
    desktop_record_ready_line, desktop_record_ready_kept, desktop_record_ready_basic, desktop_record_ready_progress,
    /* Row accessories. */
    desktop_record_more, desktop_record_keep, desktop_record_unkeep, desktop_record_rename, desktop_record_delete,
    /**
     * desktop_record_rename_title goes with desktop_record_rename on the line above.
     */
    desktop_record_rename_title,
    /* Unavailability reasons. */
    desktop_record_reason_app_not_running, desktop_record_reason_asleep, desktop_record_reason_unavailable,
    /**
     * desktop_record_reason_ has five entries across the previous line and this one.
     */
    desktop_record_reason_opted_out, desktop_record_reason_concurrency,
    /* Storage block + empty state. */
    desktop_record_storage, desktop_record_empty_title, desktop_record_empty_body, desktop_record_empty_action,
    desktop_record_go_to_station,
    /**
     * np_bookmark_short is declared after the recording storage keys. Only its position ties it
     * there.
     */
    np_bookmark_short,
    /* Share dialog. */
    desktop_share_title, desktop_share_copy_link, desktop_share_email,
    /**
     * Share targets are listed one key each: whatsapp, telegram, x, facebook, reddit, linkedin,
     * with desktop_share_email on the line above.
     */
    desktop_share_whatsapp, desktop_share_telegram, desktop_share_x,
    desktop_share_facebook, desktop_share_reddit, desktop_share_linkedin, desktop_share_via_desc,
    /* Radio Guide. */
    radio_guide_search, radio_guide_no_shows, radio_guide_live, radio_guide_hosted_by,
    radio_guide_main, radio_guide_close, radio_guide_plus_more,
    /**
     * radio_guide_day_ runs Monday to Sunday in declared order, so radio_guide_day_sun.ordinal -
     * radio_guide_day_mon.ordinal is 6.
     */
    radio_guide_day_mon, radio_guide_day_tue, radio_guide_day_wed, radio_guide_day_thu,
    radio_guide_day_fri, radio_guide_day_sat, radio_guide_day_sun,
    radio_guide_offline, radio_guide_unavailable,
    /* Car browse tree. */
    car_tab_home, car_tab_radio, car_tab_podcasts, car_tab_books,
    car_section_continue, car_section_up_next, car_queue_library_subtitle, car_section_on_air,
    car_section_recent, car_section_surf, car_section_favourite_stations, car_section_near_you,
    car_section_popular, car_section_genres, car_section_new_episodes, car_section_shows,
    car_section_top_shows, car_section_categories, car_section_downloaded,
    car_section_favourite_books, car_section_popular_books,
    /**
     * car_group_ has eight entries over this line and the next: four time groups and four content
     * groups.
     */
    car_group_today, car_group_yesterday, car_group_week, car_group_earlier,
    car_group_stations, car_group_podcasts, car_group_episodes, car_group_books,
    car_live, car_live_song, car_surf_subtitle, car_chapter_number,
    /**
     * car_empty_ has four entries: radio, podcasts, books, all.
     */
    car_empty_radio, car_empty_podcasts, car_empty_books, car_empty_all,
    car_offline_episode, car_station_down, car_search_not_found, car_loading, car_load_failed,
    car_station_unavailable,
    /* Car settings. */
    car_settings_title, car_settings_help, car_remote_favourites, car_remote_recents,
    /**
     * car_remote_ has seven entries across the previous line and this one.
     */
    car_remote_off, car_remote_skip, car_remote_episode, car_remote_chapter_else_skip, car_remote_chapter,
    /* Car transport-button captions. */
    car_button_favourite, car_button_unfavourite, car_button_go_live, car_button_sleep,
    /**
     * car_button_sleep has three variants: left, end_episode, end_chapter.
     */
    car_button_sleep_left, car_button_sleep_end_episode, car_button_sleep_end_chapter,
    car_button_speed,
    car_button_next_episode, car_button_next_chapter, car_button_previous_chapter,
    car_button_follow, car_button_unfollow,
    car_button_add_up_next, car_button_in_up_next,
    /**
     * car_button_thumb_up and car_button_thumb_down are a pair. car_thumb_sign_in has no button_
     * in its name.
     */
    car_button_thumb_up, car_button_thumb_down, car_thumb_sign_in,
    /* Car list-item actions. */
    car_item_play_next, car_item_add_queue, car_item_in_up_next, car_item_next_in_up_next,
    /**
     * car_item_queue_ has three outcomes: full, current, failed.
     */
    car_item_queue_full, car_item_queue_current, car_item_queue_failed,
    car_button_keep_playing,
    car_scan_surfing_stations, car_scan_surfing,
    /* Local source. */
    desktop_local_title, desktop_local_last, desktop_local_never, desktop_local_paused,
    /* Offline station catalogue. */
    station_catalog_title, station_catalog_count, station_catalog_updated,
    /**
     * station_catalog_ has nine entries over this line and the next two.
     */
    station_catalog_size, station_catalog_never, station_catalog_off,
    station_catalog_download, station_catalog_downloading, station_catalog_failed,
    /**
     * radio_browser_ has four entries over this line and the next.
     */
    radio_browser_section_title, radio_browser_section_note, radio_browser_local_only,
    radio_browser_suggest,
    /* Desktop video window. */
    video_title, video_full_screen, video_exit_full_screen,
    /**
     * video_expand and video_collapse are a pair. video_short and video_find_short are shortened
     * forms of video_watch and video_find.
     */
    video_expand, video_collapse, video_close, video_short, video_find_short, np_cell_up_next,
    np_cell_share, np_cell_bookmark,
    /* Join prompts. */
    join_eyebrow, join_create_account, join_close, join_more,
    /**
     * join_ prompt keys come in _title/_body pairs: favorite, subscribe, library, save_episode,
     * history.
     */
    join_favorite_title, join_favorite_body, join_subscribe_title, join_subscribe_body,
    join_library_title, join_library_body, join_save_episode_title, join_save_episode_body,
    join_history_title, join_history_body,
    /**
     * join_benefit_ has five _title/_body pairs across this line and the next four: favorites,
     * follow, library, progress, history.
     */
    join_benefit_favorites_title, join_benefit_favorites_body,
    join_benefit_follow_title, join_benefit_follow_body,
    join_benefit_library_title, join_benefit_library_body,
    join_benefit_progress_title, join_benefit_progress_body,
    join_benefit_history_title, join_benefit_history_body,
    join_already_on_web, join_device_only,
    /* Widget labels. */
    widget_nothing_playing, widget_live, widget_favourites, widget_recents, widget_up_next,
    /**
     * widget_play, widget_pause and widget_resume are three separate control keys.
     */
    widget_open_app, widget_play, widget_pause, widget_resume,
    /**
     * widget_nowplaying_ and widget_items_ each have a name and a description key.
     */
    widget_nowplaying_name, widget_nowplaying_description, widget_items_name, widget_items_description,
    /* OPML import. */
    desktop_opml_import, desktop_opml_import_hint, desktop_opml_import_dialog,
    /* Personal feeds. */
    personal_add_row, personal_add_title, personal_tab_rss, personal_tab_opml,
    /**
     * personal_url_ has three entries: label, hint, note.
     */
    personal_url_label, personal_url_hint, personal_url_note, personal_submit, personal_working,
    personal_added_show, personal_added_private, personal_already_have,
    /**
     * personal_opml_ has three entries: choose, hint, summary.
     */
    personal_opml_choose, personal_opml_hint, personal_opml_summary,
    personal_private_label, personal_remove,
    /**
     * personal_error_ has fourteen entries over this line and the next five.
     * personal_error_invalid and personal_error_invalid_opml are distinct constants.
     */
    personal_error_invalid_feed_url, personal_error_credentials, personal_error_limit,
    personal_error_unreachable, personal_error_blocked, personal_error_invalid,
    personal_error_empty, personal_error_rate, personal_error_unavailable,
    personal_error_invalid_opml,
    personal_error_too_large, personal_error_network, personal_error_server,
    /**
     * The final group after this line ends with a trailing comma before the closing brace, which
     * Kotlin allows, so a new key can be appended there without editing the previous line.
     */
    personal_error_signed_out,
    /* Sign-out, account-replace and reset confirmations. */
    t_keep_signed_in, t_replace, t_not_now, reset_confirm,
}
