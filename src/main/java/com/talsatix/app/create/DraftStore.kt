package com.talsatix.app.create

/**
 * Where the station draft and the submitter details live between launches, each as a string.
 */
interface DraftStore {
    /** The saved draft, or null when there is none. */
    fun readDraft(): String?
    fun writeDraft(text: String)
    /**
     * Removes only the draft; the submitter details are left in place.
     */
    fun deleteDraft()

    /** The saved submitter details, or null when there are none. */
    fun readSubmitter(): String?
    fun writeSubmitter(text: String)
}
