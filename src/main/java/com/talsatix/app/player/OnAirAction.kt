package com.talsatix.app.player

/** What the on-air tag plays. */
enum class OnAirAction { VIDEO }
