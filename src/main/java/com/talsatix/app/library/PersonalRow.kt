package com.talsatix.app.library

// One personal-library row, resolved for display.
data class PersonalRow(val showId: String, val feedId: String, val title: String, val artwork: String?)
