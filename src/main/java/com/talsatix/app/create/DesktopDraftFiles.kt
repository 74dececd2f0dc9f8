// The desktop's DraftFiles: plain UTF-8 text files in one folder.
package com.talsatix.app.create

import java.io.File

/** [DraftFiles] as files named by [DraftFiles.read]'s name inside [dir], created on first write. */
class FolderDraftFiles(private val dir: File) : DraftFiles {

    /** Null when the file is missing or unreadable; a file over [maxBytes] reads as its first [maxBytes] bytes. */
    override fun read(name: String, maxBytes: Long): String? {
        val file = File(dir, name)
        if (!file.isFile) return null
        return try {
            file.inputStream().use { String(it.readNBytes(maxBytes.toInt()), Charsets.UTF_8) }
        } catch (e: java.io.IOException) {
            null
        }
    }

    /** Written to a temporary file first and moved over, so a crash never leaves half a draft. */
    override fun write(name: String, text: String) {
        dir.mkdirs()
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        java.nio.file.Files.move(
            tmp.toPath(), File(dir, name).toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
        )
    }

    override fun delete(name: String) {
        File(dir, name).delete()
    }
}
