package com.talsatix.app.player

/**
 * Stable identity for every context-menu row.
 */
enum class MenuRow {
  /**
   * Entries get ordinals in declaration order, so appending keeps existing ordinals.
   */
  GO_TO_SHOW,
  GO_TO_EPISODE,
  GO_TO_BOOK,
  GO_TO_STATION,
  ADD_BOOKMARK,
  BOOKMARKS,
  DOWNLOAD,
  RECORD,
  REPORT,
  SOUND,
  SLEEP,
  SHARE,
  SHARE_AT,
  MORE_LIKE_THIS,
  NOT_FOR_ME,
  CLEAR_QUEUE,
}
