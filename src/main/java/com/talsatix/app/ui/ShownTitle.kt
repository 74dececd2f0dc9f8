package com.talsatix.app.ui

// Which of a show's titles the UI is showing, tagged with its source.
data class ShownTitle(val source: TitleSource, val text: String)
