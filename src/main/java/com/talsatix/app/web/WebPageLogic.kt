/*
 * Builds a display title by removing one brand suffix and rejecting blank results. Only pages
 * below the top path level get a title.
 */
package com.talsatix.app.web

private val BRAND_SUFFIXES = listOf(" | TalsaTix Blog", " | TalsaTix", " - TalsaTix", " · TalsaTix")

fun pageTitle(raw: String?): String? {
  if (raw == null) return null
  var title = raw.trimEnd()
  // The loop stops at the first match, so "Shows | TalsaTix" becomes "Shows".
  for (suffix in BRAND_SUFFIXES) {
    if (title.endsWith(suffix)) {
      title = title.removeSuffix(suffix)
      break
    }
  }
  return title.trim().takeIf { it.isNotBlank() }
}

fun shownPageTitle(
  path: String?,
  raw: String?,
): String? {
  if (path == null) return null
  // Cutting the fragment and query first keeps "/a?x=/b" at one segment.
  val contentPath = path.substringBefore('#').substringBefore('?')
  // The path "/events/42" has 2 segments and gets a title, while "/" and "/events" return null.
  val segments = contentPath.split('/').count { it.isNotEmpty() }
  return if (segments > 1) pageTitle(raw) else null
}
