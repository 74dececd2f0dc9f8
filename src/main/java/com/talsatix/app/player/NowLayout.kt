package com.talsatix.app.player

/** Layout variants for the Now screen. */
enum class NowLayout { FULL, PANE, WIDE, PORTRAIT, LANDSCAPE }
