package com.talsatix.app.search

/** Stores the list of recent queries. */
interface RecentStore {
    fun load(): List<String>
    /**
     * Takes the whole list each time rather than one added query.
     */
    fun save(list: List<String>)
}
