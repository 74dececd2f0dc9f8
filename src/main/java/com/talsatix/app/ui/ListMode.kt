package com.talsatix.app.ui

/**
 * How the user is viewing a long list: dense rows or a grid.
 */
enum class ListMode { LIST, GRID }
