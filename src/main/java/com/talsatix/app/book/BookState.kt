package com.talsatix.app.book

/**
 * The state of the book screen.
 */
enum class BookState {
    /** Opening; nothing to show yet. */
    LOADING,

    /** [BookUi.book] is renderable. */
    OK,

    /** The book does not exist (404 or a malformed slug). */
    NOT_FOUND,

    /** First open with no connection. Not an error screen — a retry. */
    OFFLINE,

    /** The server refused or errored and nothing is cached to show. */
    UNAVAILABLE,
}
