/*
 * The notification inbox's shared rules: an inbox item, how old something is, the bell's badge
 * text and where an item's action leads.
 */
package com.talsatix.shared.notify

import com.talsatix.shared.nav.WebDecision
import com.talsatix.shared.nav.decideWeb

/** One inbox notification; [actionUrl] is where opening it leads, if anywhere. */
data class InboxItem(
    val id: String,
    val title: String,
    val actionUrl: String?,
    val createdAtMs: Long,
    val read: Boolean,
)

/** The unit an age is counted in; [NOW] is under a minute. */
enum class AgeUnit { NOW, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS }

/** An age: [count] whole [unit]s. */
data class Age(val count: Long, val unit: AgeUnit)

/** The age of [atMs] at [nowMs] in its largest whole unit; a time in the future is [AgeUnit.NOW]. */
fun ageOf(atMs: Long, nowMs: Long): Age {
    val minutes = (nowMs - atMs).coerceAtLeast(0L) / 60_000L
    val days = minutes / (60 * 24)
    return when {
        minutes < 1 -> Age(0, AgeUnit.NOW)
        minutes < 60 -> Age(minutes, AgeUnit.MINUTES)
        days < 1 -> Age(minutes / 60, AgeUnit.HOURS)
        days < 7 -> Age(days, AgeUnit.DAYS)
        days < 30 -> Age(days / 7, AgeUnit.WEEKS)
        days < 365 -> Age(days / 30, AgeUnit.MONTHS)
        else -> Age(days / 365, AgeUnit.YEARS)
    }
}

/** The bell badge for [unread] items: none at 0, the count up to 99, then "99+". */
fun badgeLabel(unread: Int): String? = when {
    unread <= 0 -> null
    unread > 99 -> "99+"
    else -> unread.toString()
}

/** Where an item's [actionUrl] leads (a native screen, a site page, the browser), or null. */
fun inboxTarget(actionUrl: String?): WebDecision? =
    actionUrl?.takeIf { it.isNotBlank() }?.let { decideWeb(it, true) }
