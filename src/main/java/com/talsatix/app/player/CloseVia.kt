package com.talsatix.app.player

/** How the player was dismissed. */
enum class CloseVia { X, BACK, DRAG }
