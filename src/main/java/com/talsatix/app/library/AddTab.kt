package com.talsatix.app.library

/** Input method for adding a show: RSS feed URL or OPML import. */
enum class AddTab { RSS, OPML }
