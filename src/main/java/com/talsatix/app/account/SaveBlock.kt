package com.talsatix.app.account

/** Reason the save action is blocked. */
enum class SaveBlock { UNCHANGED, FIX, BUSY }
