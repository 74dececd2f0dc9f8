package com.talsatix.app.create

/**
 * Plain named text files, kept behind this seam so [FilesDraftStore] needs no Android type.
 */
interface DraftFiles {
    /** The text of [name], or null when there is none; [maxBytes] bounds how much is read. */
    fun read(name: String, maxBytes: Long): String?

    /** Replaces [name] with [text] whole. */
    fun write(name: String, text: String)

    /**
     * Removes [name], so a later [read] of it returns null.
     */
    fun delete(name: String)
}
