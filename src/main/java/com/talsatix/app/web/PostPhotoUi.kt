/*
 * Holds the 1-based photo being posted and the total count.
 */
package com.talsatix.app.web

data class PostPhotoUi(
  val index: Int,
  val total: Int,
)
