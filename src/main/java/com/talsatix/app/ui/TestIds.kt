package com.talsatix.app.ui

/**
 * String tags for UI elements, written as lowercase "<area>.<element>" joined by dots. No two
 * values here are equal, so an exact match on any one finds only its own element. Each value is a
 * const val, so it is inlined into the code that reads it, and a changed value reaches that code
 * only after it is recompiled.
 */
object TestIds {
    /**
     * A bare id with no area segment, like ROW.
     */
    const val TOAST = "toast"

    const val CONFLICT_SHEET = "conflict.sheet"

    // ---- Bottom nav ----
    const val TAB_HOME = "tab.home"
    /**
     * Every bottom-nav id starts with "tab." and no other value does, so "tab." alone selects the
     * seven nav tabs.
     */
    const val TAB_RADIO = "tab.radio"
    const val TAB_PODCASTS = "tab.podcasts"
    const val TAB_SEARCH = "tab.search"
    const val TAB_LIBRARY = "tab.library"
    const val TAB_YOU = "tab.you"
    /** The "More" tab trigger. */
    const val TAB_MORE = "tab.more"

    /** Top-bar back button. */
    const val TOPBAR_BACK = "topbar.back"
    const val TOPBAR_TITLE = "topbar.title"
    const val TOPBAR_SYNCING = "topbar.syncing"
    /** The top-bar Search affordance. */
    const val TOPBAR_SEARCH = "topbar.search"
    /** The top-bar Create station affordance. */
    const val TOPBAR_CREATE = "topbar.create"
    /** Community news bell → the notifications inbox. */
    const val NOTIFY_BELL = "notify.bell"
    /** Create-station screen root. */
    const val CREATE_ROOT = "create.root"
    /** A create-station form field. */
    const val CREATE_FIELD = "create.field"
    const val CREATE_NAME = "create.name"
    const val CREATE_STREAM = "create.stream"
    const val CREATE_WEBSITE = "create.website"
    const val CREATE_FREQUENCY = "create.frequency"
    /**
     * "create.country" is also the start of the picker ids (filter, row, retry). They need exact
     * matching to stay apart from this field.
     */
    const val CREATE_COUNTRY = "create.country"
    const val CREATE_REGION = "create.region"
    const val CREATE_CITY = "create.city"
    const val CREATE_GENRE = "create.genre"
    const val CREATE_LANGUAGE = "create.language"
    const val CREATE_DESCRIPTION = "create.description"
    /**
     * Distinct from CREATE_NAME's "create.name". The underscore in the constant name is dropped in
     * the value.
     */
    const val CREATE_YOUR_NAME = "create.yourname"
    const val CREATE_EMAIL = "create.email"
    const val CREATE_NOTES = "create.notes"
    /** The inline error message under Submit. */
    const val CREATE_ERROR = "create.error"
    /** The reason field on the request form. */
    const val CREATE_REASON = "create.reason"
    /** The submit button. */
    const val CREATE_SUBMIT = "create.submit"
    /** The "Submitting…" indicator while a submit is in flight. */
    const val CREATE_SENDING = "create.sending"
    /** Close (X) on the create screen → opens the discard confirm. */
    const val CREATE_DISCARD = "create.discard"
    /**
     * Both discard-confirm ids start with "create.discard", which is CREATE_DISCARD's own value.
     */
    const val CREATE_DISCARD_CONFIRM = "create.discard.confirm"
    const val CREATE_DISCARD_KEEP = "create.discard.keep"
    // Country picker.
    const val CREATE_COUNTRY_FILTER = "create.country.filter"
    const val CREATE_COUNTRY_ROW = "create.country.row"
    const val CREATE_COUNTRY_RETRY = "create.country.retry"
    /** The post-submit success state. */
    const val CREATE_SUCCESS = "create.success"
    const val CREATE_DONE = "create.done"
    const val CREATE_ANOTHER = "create.another"
    /**
     * The four home filters share "home.filter." and nothing else here starts with it.
     */
    const val HOME_FILTER_ALL = "home.filter.all"
    const val HOME_FILTER_RADIO = "home.filter.radio"
    const val HOME_FILTER_PODCASTS = "home.filter.podcasts"
    const val HOME_FILTER_BOOKS = "home.filter.books"
    /** The SurfCard tap target. */
    const val HOME_SURFCARD = "home.surfcard"
    /** The "tune the wave" affordance on the SurfCard. */
    const val HOME_SURFCARD_TUNE = "home.surfcard.tune"
    /** The Tune-the-wave page's hero. */
    const val TUNE_HERO = "tune.hero"
    /** The Tune-the-wave page's call to action. */
    const val TUNE_CTA = "tune.cta"

    /** Tune-a-wave picker: a pill by id — `tune.wave.<id>`. */
    const val TUNE_WAVE_PREFIX = "tune.wave."

    /** Tune-a-wave picker: an artist row by id — `tune.artist.<id>`. */
    const val TUNE_ARTIST_PREFIX = "tune.artist."

    /** Home "most listened" strip: its Ranked/Nearby/Yours tabs + the ask-location affordances. */
    const val HOME_STRIP_TAB_RANKED = "home.strip.tab.ranked"
    const val HOME_STRIP_TAB_NEARBY = "home.strip.tab.nearby"
    /** The Yours tab — your own listening. */
    const val HOME_STRIP_TAB_YOURS = "home.strip.tab.yours"
    /** The in-place "Ask for location" affordance. */
    const val NEARBY_ASK = "nearby.ask"
    /** Nearby explainer "Continue". */
    const val NEARBY_EXPLAIN_CONTINUE = "nearby.explain.continue"
    /**
     * The value writes "notnow" as one word, even though the constant name splits it as NOT_NOW.
     */
    const val NEARBY_EXPLAIN_NOT_NOW = "nearby.explain.notnow"
    /** Home "most listened" strip: a station card. */
    const val HOME_STRIP_CARD = "home.strip.card"
    /** Home "most listened" strip: the see-all pill. */
    const val HOME_STRIP_SEEALL = "home.strip.seeall"
    /** Home top-stations chart: see-all pill / range chevrons / a row / a card / a bar. */
    const val HOME_CHART_SEEALL = "home.chart.seeall"
    const val HOME_CHART_PREV = "home.chart.prev"
    const val HOME_CHART_NEXT = "home.chart.next"
    const val HOME_CHART_ROW = "home.chart.row"
    const val HOME_CHART_CARD = "home.chart.card"
    const val HOME_CHART_BAR = "home.chart.bar"
    /** Library sidebar entries: `library.pill.<key>`. */
    const val LIBRARY_PILL_STATIONS = "library.pill.stations"
    const val LIBRARY_PILL_PODCASTS = "library.pill.podcasts"
    const val LIBRARY_PILL_BOOKS = "library.pill.books"
    const val LIBRARY_PILL_SAVED = "library.pill.saved"
    const val LIBRARY_PILL_MORE = "library.pill.more"
    /** Stations segmented tab bar: Favourites / Recently played. */
    const val LIBRARY_STATIONS_TAB_FAVOURITES = "library.stations.tab.favourites"
    const val LIBRARY_STATIONS_TAB_PLAYED = "library.stations.tab.played"
    /** Podcasts segmented tab bar: Latest episodes / Shows. */
    const val LIBRARY_PODCASTS_TAB_LATEST = "library.podcasts.tab.latest"
    const val LIBRARY_PODCASTS_TAB_SHOWS = "library.podcasts.tab.shows"
    /** The add-a-feed "+" in the Shows tab. */
    const val LIBRARY_PODCASTS_ADD = "library.podcasts.add"
    /** The Shows-tab "Private feeds" toggle. */
    const val LIBRARY_PODCASTS_PRIVATE = "library.podcasts.private"
    /** Add-a-feed screen: the two tabs + URL field + submit + OPML chooser + result. */
    const val ADDPODCAST_TAB_RSS = "addpodcast.tab.rss"
    const val ADDPODCAST_TAB_OPML = "addpodcast.tab.opml"
    const val ADDPODCAST_URL = "addpodcast.url"
    const val ADDPODCAST_SUBMIT = "addpodcast.submit"
    const val ADDPODCAST_CHOOSE = "addpodcast.choose"
    const val ADDPODCAST_RESULT = "addpodcast.result"
    /** List⇄grid toggle on a library module. */
    const val LIST_VIEWTOGGLE = "list.viewtoggle"
    /** Drilled-in library hub header. */
    const val HUB_HEADER = "hub.header"
    /** Search screen's header. */
    const val SEARCH_HEADER = "search.header"
    /** Search field inside a drilled-in hub. */
    const val HUB_SEARCH = "hub.search"
    /** Alphabetical jump strip in a large hub. */
    const val HUB_JUMP = "hub.jump"
    /** Grid mode tiles. */
    const val GRID_TILE = "grid.tile"
    /** Groups the applied search chips and the trailing Reset. */
    const val SEARCH_FILTERS = "search.filters"
    /** The floating result count pill. */
    const val LIST_COUNT = "list.count"
    /** A row anywhere a test taps or swipes. */
    const val ROW = "row"
    /** A row's explicit "more actions" button. */
    const val ROW_MORE = "row.more"
    /** The station sheet. */
    const val SHEET_ROOT = "sheet.root"
    const val SHEET_HANDLE = "sheet.handle"
    const val SHEET_SCRIM = "sheet.scrim"
    const val SHEET_CLOSE = "sheet.close"
    /**
     * Starts with SHEET_CLOSE's value; the two close controls differ only by the ".x" suffix.
     */
    const val SHEET_CLOSE_X = "sheet.close.x"

    /** Mini-player. */
    const val MINI_DISC = "mini.disc"
    const val MINI_PLAY = "mini.play"
    const val MINI_CONTINUE = "mini.continue"

    /** Now-playing takeover. */
    const val NP_ROOT = "np.root"
    const val NP_EXPAND = "np.expand"
    const val NP_WIDE_PANEL = "np.wide.panel"
    /**
     * This is not a full id. Append a segment id to get "np.segment.<id>". No other value here
     * starts with "np.segment.", so a starts-with match on this prefix finds only segment ids.
     */
    const val NP_SEGMENT_PREFIX = "np.segment."

    /** Wide one-frame layout. */
    const val RAIL = "frame.rail"
    /**
     * The value carries a "frame." namespace that the constant name leaves out, as with RAIL.
     */
    const val PANE = "frame.pane"
    const val BAR_SKIP_BACK = "bar.skip.back"
    const val BAR_SKIP_FORWARD = "bar.skip.forward"
    /** The bottom bar's Play/Pause button. */
    const val BAR_PLAY = "bar.play"
    /** The bottom bar's Up next button. */
    const val BAR_UP_NEXT = "bar.upnext"
    const val BAR_PREV = "bar.prev"
    const val BAR_NEXT = "bar.next"
    const val NP_CLOSE = "np.close"
    const val NP_MORE = "np.more"
    const val NP_PLAY = "np.play"
    const val NP_ART = "np.art"
    const val NP_INFO = "np.info"
    /**
     * "np.status" is also the start of NP_STATUS_RETRY and NP_STATUS_SIMILAR. A starts-with match
     * here hits all three, and only an exact match isolates the status itself.
     */
    const val NP_STATUS = "np.status"
    /** A row that's mid-open — shows an "Opening…" status until the station's metadata lands. */
    const val ROW_OPENING = "row.opening"
    const val NP_STATUS_RETRY = "np.status.retry"
    const val NP_STATUS_SIMILAR = "np.status.similar"
    const val NP_PREV = "np.prev"
    const val NP_NEXT = "np.next"
    const val NP_VOLUME = "np.volume"
    /**
     * Starts with NP_VOLUME's value, "np.volume".
     */
    const val NP_VOLUME_MUTE = "np.volume.mute"
    /**
     * "np.skipback" is a single segment, unlike the three-part "bar.skip.back". Swapping the first
     * segment of the bar id does not give this id, although it does for BAR_PREV and NP_PREV.
     */
    const val NP_SKIPBACK = "np.skipback"
    const val NP_SKIPFWD = "np.skipfwd"
    const val NP_PRIMARY = "np.primary"
    const val NP_ACTION_UPNEXT = "np.action.upnext"
    const val NP_ACTION_SONGS = "np.action.songs"
    const val NP_ACTION_SLEEP = "np.action.sleep"
    /** The playback-speed pill — opens the speed sheet. */
    const val NP_ACTION_SPEED = "np.action.speed"
    const val NP_ACTION_SOUND = "np.action.sound"
    /** The share action. */
    const val NP_ACTION_SHARE = "np.action.share"
    /** The bookmark action. */
    const val NP_ACTION_BOOKMARK = "np.action.bookmark"
    /** Share sheet actions (`share.copy`, `share.target.<target>`). */
    const val SHARE_SHEET_COPY = "share.copy"
    /**
     * This is not a full id, even though the name has no PREFIX suffix. Append the target to get
     * "share.target.<target>". Because it ends in a dot, no completed id can equal
     * SHARE_SHEET_COPY.
     */
    const val SHARE_SHEET_TARGET = "share.target."
    // Now-playing drawer tabs.
    const val NP_TAB_ARTWORK = "np.tab.artwork"
    const val NP_TAB_CHAPTERS = "np.tab.chapters"
    const val NP_TAB_NOTES = "np.tab.notes"
    /** Episode transcript tab. */
    const val NP_TAB_TRANSCRIPT = "np.tab.transcript"

    /** The SurfCard view. */
    const val SURF_ROOT = "surf.root"
    /** The wave-title pill — tap opens the Tune-the-wave page. */
    const val SURF_WAVEPILL = "surf.wavepill"
    const val SURF_CLOSE = "surf.close"
    /** The follow-wave chip on now playing. */
    const val SURF_WAVECHIP = "surf.wavechip"

    /** The clips sheet root. */
    const val CLIPS_ROOT = "clips.root"
    /** Clip stage phase toggle. */
    const val CLIPS_SEGMENT = "clips.segment"
    /** Clip play/pause control. */
    const val CLIPS_PLAYPAUSE = "clips.playpause"
    const val CLIPS_CLOSE = "clips.close"
    /** The clip stage. */
    const val CLIPS_STAGE = "clips.stage"
    /** The primary clip action. */
    const val CLIPS_PRIMARY = "clips.primary"
    /** A clip's share affordance. */
    const val CLIPS_SHARE = "clips.share"
    /** A clip playback/action notice. */
    const val CLIPS_NOTICE = "clips.notice"
    /** The clip's quote preview. */
    const val CLIPS_QUOTE = "clips.quote"

    /** Home "Saved clips" ring — tap opens the clips library. */
    const val HOME_CLIPS_RING = "home.clips.ring"
    /** The Library module's "Saved clips" row. */
    const val LIBRARY_CLIPS = "library.clips"
    /** A saved clip's play control. */
    const val CLIP_PLAY = "clip.play"

    /** The related rail at the bottom of the now-playing drawer. */
    const val NOW_RELATED = "now.related"
    /**
     * Starts with "now.related", the rail's own id.
     */
    const val NOW_RELATED_ROW = "now.related.row"
    /** The ON AIR NOW card's "More" affordance. */
    const val NP_ON_AIR_MORE = "np.onair.more"
    /** The Up-next sheet's "edit queue" affordance. */
    const val NP_UP_NEXT_EDIT = "np.upnext.edit"

    /** Book row actions. */
    const val BOOK_PLAY = "book.play"
    const val BOOK_FAVOURITE = "book.favourite"
    const val BOOK_DOWNLOAD = "book.download"
    /** Featured book: the wide cover. */
    const val BOOK_WIDE = "book.wide"
    const val BOOK_PROGRESS = "book.progress"

    /** Downloads tab "Keep after listening" toggle. */
    const val DOWNLOADS_AFTER_LISTEN = "downloads.afterlisten"

    /** The auto switch in the Up next queue. */
    const val UP_NEXT_AUTO_SWITCH = "upnext.auto.switch"

    /** The Library section in the Up next queue — the section divider and its overflow action. */
    const val QUEUE_LIBRARY_DIVIDER = "queue.library.divider"
    const val QUEUE_LIBRARY_MORE = "queue.library.more"

    /** The auto-download switch in the Downloads tab. */
    const val DOWNLOADS_AUTO_SWITCH = "downloads.auto.switch"

    /** The auto-download count stepper in the Downloads tab. */
    const val DOWNLOADS_AUTO_COUNT = "downloads.auto.count"

    /** The auto-download cap stepper in the Downloads tab. */
    const val DOWNLOADS_AUTO_CAP = "downloads.auto.cap"

    /** Network hub: header title + link. */
    const val NETWORK_HEADER = "network.header"
    const val NETWORK_LINK = "network.link"
    /** Network hub: the sort chips. */
    const val NETWORK_SORT = "network.sort"

    /** Browse hub: shared filter + facet chips + sort. */
    const val BROWSE_FILTER = "browse.filter"
    const val BROWSE_CHIP = "browse.chip"
    /** Popularity sort chip. */
    const val BROWSE_SORT_POPULAR = "browse.sort.popular"
    const val BROWSE_SORT_AZ = "browse.sort.az"
    /** A numbered top tile in the top-stations rail. */
    const val BROWSE_TOPTILE = "browse.toptile"

    /** Collections rail: a tag chip + the featured cards row. */
    const val COLLECTIONS_CHIP = "collections.chip"
    const val COLLECTIONS_FEATURED = "collections.featured"
    /** A collection card — opens the collection. */
    const val COLLECTIONS_CARD = "collections.card"
    /** The station count pill on the collections view. */
    const val COLLECTIONS_COUNT = "collections.count"

    /** Community-news inbox root. */
    const val NOTIFY_ROOT = "notify.root"

    /** "Mark all as read" on the inbox header. */
    const val NOTIFY_MARK_ALL = "notify.markall"
    /**
     * "notify.menu" is the start of the read and delete items.
     */
    const val NOTIFY_MENU = "notify.menu"
    const val NOTIFY_MENU_READ = "notify.menu.read"
    const val NOTIFY_MENU_DELETE = "notify.menu.delete"
    /** The inbox's "more notifications" doorway. */
    const val NOTIFY_MORE = "notify.more"
    const val NOTIFY_EMPTY = "notify.empty"
    const val NOTIFY_LOADING = "notify.loading"
    const val NOTIFY_ERROR = "notify.error"
    const val NOTIFY_RETRY = "notify.retry"

    /** You-root nav doors. */
    const val YOU_DEVICES = "you.devices"
    const val YOU_SETTINGS = "you.settings"
    const val YOU_REMOTE_RADIO = "you.remote.radio"
    const val YOU_REMOTE_PODCAST = "you.remote.podcast"
    const val YOU_REMOTE_BOOK = "you.remote.book"
    /** Devices settings page root + its states + the per-row/action controls. */
    const val DEVICES_ROOT = "devices.root"
    const val DEVICES_LOADING = "devices.loading"
    const val DEVICES_ERROR = "devices.error"
    const val DEVICES_RETRY = "devices.retry"
    const val DEVICES_EMPTY = "devices.empty"
    const val DEVICES_CURRENT = "devices.current"
    const val DEVICES_ROW = "devices.row"
    /**
     * "devices.signout" is the start of "devices.signoutall", so only exact matching tells the
     * single and all-devices controls apart.
     */
    const val DEVICES_SIGN_OUT = "devices.signout"
    const val DEVICES_SIGN_OUT_ALL = "devices.signoutall"
    const val DEVICES_WAIT = "devices.wait"
    const val DEVICES_OPEN_SITE = "devices.opensite"
    const val DEVICES_UNAVAILABLE = "devices.unavailable"
    /** The in-app confirm sheet + its two buttons. */
    const val DEVICES_CONFIRM = "devices.confirm"
    /**
     * "devices.confirm" is the start of both button ids.
     */
    const val DEVICES_CONFIRM_YES = "devices.confirm.yes"
    const val DEVICES_CONFIRM_NO = "devices.confirm.no"

    /** Connection & Preferences page: shared states + switches + fail hint. */
    const val PREFS_ROOT = "prefs.root"
    /**
     * The prefs page uses the same ".loading", ".error" and ".retry" suffixes as the notify,
     * devices and account pages.
     */
    const val PREFS_LOADING = "prefs.loading"
    const val PREFS_ERROR = "prefs.error"
    const val PREFS_RETRY = "prefs.retry"
    const val PREFS_UNAVAILABLE = "prefs.unavailable"
    const val PREFS_FAILED = "prefs.failed"
    const val PREFS_SWITCH = "prefs.switch"
    /** The language picker row on the Connection & Preferences page, its per-locale
     *  options, and the site link below. */
    const val PREFS_LANGUAGE = "prefs.language"
    /**
     * "prefs.language" is the start of both the option id and the site id.
     */
    const val PREFS_LANGUAGE_OPTION = "prefs.language.option"
    const val PREFS_LANGUAGE_SITE = "prefs.language.site"
    /** Notifications card switch. */
    const val ALERTS_SWITCH = "alerts.switch"
    /** Affordance shown when OS permission is denied/unavailable. */
    const val ALERTS_DENIED = "alerts.denied"
    const val ALERTS_SETTINGS = "alerts.settings"
    /** The alerts card group on the Connection & Preferences page. */
    const val ALERTS_GROUP = "alerts.group"

    /** Account page shared states + the top block. "account.notice" carries the
     *  one-shot notices. */
    const val ACCOUNT_ROOT = "account.root"
    const val ACCOUNT_YOU_CARD = "account.youcard"
    const val ACCOUNT_AVATAR = "account.avatar"
    const val ACCOUNT_PHOTO = "account.photo"
    const val ACCOUNT_PHOTO_REMOVE = "account.photo.remove"
    /**
     * Each id in this photo group starts with the one before it: "account.photo", then
     * "account.photo.remove", then "account.photo.remove.confirm". A starts-with match on the
     * first hits all three.
     */
    const val ACCOUNT_PHOTO_REMOVE_CONFIRM = "account.photo.remove.confirm"
    const val ACCOUNT_NOTICE = "account.notice"
    const val ACCOUNT_LOADING = "account.loading"
    const val ACCOUNT_ERROR = "account.error"
    const val ACCOUNT_RETRY = "account.retry"
    const val ACCOUNT_OFFLINE = "account.offline"
    const val ACCOUNT_NAME = "account.name"
    const val ACCOUNT_USERNAME = "account.username"
    /** Settings hub: the Account rows opening the account-edit sub-pages. */
    const val ACCOUNT_ROW_NAME = "account.row.name"
    const val ACCOUNT_ROW_USERNAME = "account.row.username"
    const val ACCOUNT_ROW_BIO = "account.row.bio"
    const val ACCOUNT_ROW_LOCATION = "account.row.location"
    const val ACCOUNT_ROW_WEBSITE = "account.row.website"
    const val ACCOUNT_ROW_PRIVACY = "account.row.privacy"
    const val ACCOUNT_ROW_EMAIL_LANGUAGE = "account.row.emaillanguage"
    const val ACCOUNT_ROW_DEVICES = "account.row.devices"
    const val ACCOUNT_ROW_PASSWORD = "account.row.password"
    const val ACCOUNT_ROW_EMAIL = "account.row.email"
    const val ACCOUNT_ROW_DELETE = "account.row.delete"
    const val ACCOUNT_SIGN_OUT = "account.signout"
    /** Shared account edit-field page. */
    const val ACCOUNT_EDIT_FIELD = "account.edit.field"
    const val ACCOUNT_EDIT_SAVE = "account.edit.save"
    /** Reason field on the shared edit page. */
    const val ACCOUNT_EDIT_REASON = "account.edit.reason"
    /** Save-error message on edit sub-pages. */
    const val ACCOUNT_EDIT_ERROR = "account.edit.error"
    /** The "more settings on the site" link on edit sub-pages. */
    const val ACCOUNT_EDIT_SITE = "account.edit.site"
    /** The header Cancel on edit sub-pages. */
    const val ACCOUNT_EDIT_CANCEL = "account.edit.cancel"

    /** Show settings page. */
    const val SHOW_SETTINGS = "show.settings"
    /** Per-show settings info row. */
    const val SHOW_ROW_NOW = "show.row.now"
    /** The "Saved shows" filter chip. */
    const val SHOW_FILTER_SAVED = "show.filter.saved"
    /** The now-playing track line. */
    const val NOW_TRACK = "now.track"
    /** Now-playing inline video player. */
    const val NP_VIDEO = "now.video"
    /** Songs surface video slot. */
    const val SONGS_VIDEO = "songs.video"
    /** Station surface video thumbnail. */
    const val STATION_VIDEO = "station.video"
    /** The inline video's terminal error row. */
    const val NP_VIDEO_FAILED = "now.video.failed"
    /** Fullscreen video chrome: `video.full` on the expand affordance, `video.close` on the close button. */
    const val VIDEO_FULL_SCREEN = "video.full"
    /**
     * Shares the "video." namespace with VIDEO_FULL_SCREEN. It is separate from the "now.video"
     * ids of the inline player.
     */
    const val VIDEO_CLOSE = "video.close"
    /** The failed-video row's "Watch on YouTube" CTA. */
    const val NP_WATCH_ON_YOUTUBE = "now.video.youtube"
    /** More-sheet rows: Community and Radio guide. */
    const val MORE_COMMUNITY = "more.community"
    /**
     * "more.radioguide" names the More-sheet row, while the play control lives under
     * "radioguide.". The two share no prefix.
     */
    const val MORE_RADIO_GUIDE = "more.radioguide"
    /** A radio guide play control. */
    const val RADIO_GUIDE_PLAY = "radioguide.play"
    /** An in-app web page. */
    const val WEB_PAGE = "web.page"
    /** The "unavailable" web interstitial and its two actions. */
    const val WEB_UNAVAILABLE = "web.unavailable"
    const val WEB_UNAVAILABLE_STAY = "web.unavailable.stay"
    const val WEB_UNAVAILABLE_BROWSER = "web.unavailable.browser"
    /** Photo sheet + its source actions. */
    const val POST_PHOTO_SHEET = "web.photos"
    /**
     * These values sit under "web.photos" even though the constants are named POST_PHOTO_*. Only
     * the string is the tag, so the name gives no hint of the namespace.
     */
    const val POST_PHOTO_CANCEL = "web.photos.cancel"
    const val POST_PHOTO_SOURCE = "web.photos.source"
    const val POST_PHOTO_TAKE = "web.photos.take"
    const val POST_PHOTO_CHOOSE = "web.photos.choose"

    /** Now-playing reaction buttons. */
    const val NOW_THUMB_UP = "now.thumb.up"
    const val NOW_THUMB_DOWN = "now.thumb.down"

    /** Songs now-card reaction buttons. */
    const val SONGS_THUMB_UP = "songs.thumb.up"
    const val SONGS_THUMB_DOWN = "songs.thumb.down"

    /** Join affordances: the card and the strip. */
    const val JOIN_CARD = "join.card"
    const val JOIN_STRIP = "join.strip"
    /** Sign-in prompt actions + the strip's sign-in and dismiss controls. */
    const val JOIN_SIGN_IN = "join.signin"
    const val JOIN_CREATE_ACCOUNT = "join.createaccount"
    /**
     * Both strip controls start with "join.strip", the strip's own id.
     */
    const val JOIN_STRIP_SIGN_IN = "join.strip.signin"
    const val JOIN_STRIP_DISMISS = "join.strip.dismiss"
}
