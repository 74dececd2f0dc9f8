/*
 * A multipart/form-data body holding one file, for the profile photo upload.
 */
package com.talsatix.shared.account

import kotlin.random.Random

/** Builds a one-file `multipart/form-data` body; the file goes in the form field `file`. */
object Multipart {
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /** A fresh boundary: a fixed prefix and 24 random letters and digits. */
    fun newBoundary(random: Random): String =
        "----form" + (1..24).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    /** The Content-Type header value for a body built with [boundary]. */
    fun contentType(boundary: String): String = "multipart/form-data; boundary=$boundary"

    /** The body: one part with [bytes] as file [filename] of type [mime], then the closing boundary. */
    fun fileBody(boundary: String, filename: String, mime: String, bytes: ByteArray): ByteArray {
        val head = "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"${filename.replace("\"", "")}\"\r\n" +
            "Content-Type: $mime\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        return head.encodeToByteArray() + bytes + tail.encodeToByteArray()
    }
}
