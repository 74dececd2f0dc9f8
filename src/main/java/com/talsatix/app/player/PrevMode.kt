package com.talsatix.app.player

/**
 * OFF is an explicit constant, so "no mode" needs no null.
 */
enum class PrevMode { CHAPTER, START, ITEM, OFF }
