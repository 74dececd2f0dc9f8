/*
 * Two values that tell saved episodes apart from saved bookmarks.
 */
package com.talsatix.app.library

internal enum class SavedTab {
  EPISODES,
  BOOKMARKS,
}
