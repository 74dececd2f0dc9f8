/*
 * Personal (private) podcast feeds an account follows by URL or OPML import: the outcomes of
 * adding, importing and removing them, their error codes, and the budget that bounds one refresh
 * of followed sources.
 */
package com.talsatix.shared.sources

/** Why a personal-feed action failed; the server's `error` codes plus the device's own (NETWORK, SIGNED_OUT). */
enum class PersonalFeedError {
    INVALID_FEED_URL, FEED_URL_CREDENTIALS, PERSONAL_FEED_LIMIT, FEED_UNREACHABLE, FEED_BLOCKED,
    FEED_INVALID, FEED_EMPTY, RATE_LIMITED, UNAVAILABLE, INVALID_OPML, OPML_TOO_LARGE, NETWORK,
    SIGNED_OUT, NOT_FOUND, SERVER,
}

/** What adding a feed URL did. */
sealed class AddOutcome {
    /** The URL is a catalogue show: the account now follows it (or already did). */
    data class Show(val id: String, val slug: String, val title: String, val alreadyFollowed: Boolean) : AddOutcome()

    /** The URL became a private feed of the account (or already was one). */
    data class Personal(val alreadyFollowed: Boolean) : AddOutcome()

    data class Failed(val error: PersonalFeedError) : AddOutcome()
}

/** A personal-feed action's result: its [Ok.value] or its [Err.error]. */
sealed class PersonalResult<out T> {
    data class Ok<T>(val value: T) : PersonalResult<T>()
    data class Err(val error: PersonalFeedError) : PersonalResult<Nothing>()
}

/**
 * What an OPML import did: catalogue shows [followed] (the [shows] themselves), private feeds
 * [addedPrivate], feeds [alreadyFollowed], the [skipped] URLs that could not be followed and
 * [duplicates] in the file.
 */
data class ImportSummary(
    val followed: Int,
    val addedPrivate: Int,
    val alreadyFollowed: Int,
    val skipped: List<String>,
    val duplicates: Int,
    val shows: List<AddOutcome.Show> = emptyList(),
)

/**
 * How much one refresh of followed sources may do, stamped at [atMs]: at most [maxFeeds] feeds, each
 * only when its last refresh is older than [minAgeMs].
 */
data class RefreshBudget(val atMs: Long, val maxFeeds: Int, val minAgeMs: Long) {
    companion object {
        /** The desktop's budget: it runs on mains power, so it refreshes more and more often. */
        fun desktop(atMs: Long): RefreshBudget = RefreshBudget(atMs, 50, 15 * 60_000L)

        /** A phone in the foreground; [userAsked] when the listener asked for it, which allows a fresher check. */
        fun phoneForeground(atMs: Long, userAsked: Boolean): RefreshBudget =
            if (userAsked) RefreshBudget(atMs, 20, 5 * 60_000L) else RefreshBudget(atMs, 10, 30 * 60_000L)
    }
}
