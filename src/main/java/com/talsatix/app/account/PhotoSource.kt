package com.talsatix.app.account

/** Turns a picked image into upload-ready bytes. */
interface PhotoSource {
    /**
     * [source] is the string a [PhotoPicker] hands back; callers run [PhotoResult.Ready.cleanup]
     * afterwards.
     */
    fun prepare(source: String): PhotoResult
}
