package com.talsatix.app.show

/** The sections of the episode page. */
internal enum class EpisodeSection { TOP, HERO, META, PLAY, ACTIONS, BOOKMARKS, NOTES, TRANSCRIPT, GENERATING, LINKS, RECOMMENDATIONS, SITE }
