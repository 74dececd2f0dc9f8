/*
 * Keeps the station draft and the submitter details as two fixed-name files behind DraftFiles,
 * each read capped at MAX_FILE; only the draft can be deleted.
 */
package com.talsatix.app.create

/**
 * [DraftStore] over two documents in [DraftFiles], each read up to [MAX_FILE] bytes.
 */
class FilesDraftStore(private val files: DraftFiles) : DraftStore {

    override fun readDraft(): String? = files.read(DRAFT, MAX_FILE)

    override fun writeDraft(text: String) = files.write(DRAFT, text)

    override fun deleteDraft() = files.delete(DRAFT)

    override fun readSubmitter(): String? = files.read(SUBMITTER, MAX_FILE)

    override fun writeSubmitter(text: String) = files.write(SUBMITTER, text)

    private companion object {
        const val DRAFT = "station-draft.json"
        const val SUBMITTER = "station-submitter.json"
        // 64 * 1024 = 65,536 bytes, made a Long to match read's maxBytes.
        const val MAX_FILE = 64 * 1024L
    }
}
