package com.talsatix.app.transcript

/** What the screen can ask of the reader itself. */
sealed interface ReaderCommand {
    /** Jump to the line being read now. */
    data object Jump : ReaderCommand
    /** Step between hits, forward or back. */
    class Step(val forward: Boolean) : ReaderCommand
    /** Search for a new query. */
    class Search(val query: String) : ReaderCommand
}
