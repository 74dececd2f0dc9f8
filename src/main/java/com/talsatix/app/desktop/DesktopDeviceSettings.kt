/*
 * The desktop DeviceSettings: small key/value settings kept in a properties file under the
 * program's home folder, written through on every change.
 */
package com.talsatix.app.desktop

import com.talsatix.ui.platform.DeviceSettings
import java.io.File
import java.util.Properties

/**
 * Settings persisted in [file] (UTF-8 properties). Reads come from memory; each [put] rewrites
 * the file through a temporary file, so a crash never leaves half a file behind.
 */
class DesktopDeviceSettings(private val file: File) : DeviceSettings {
    private val values = Properties().apply {
        if (file.isFile) file.reader(Charsets.UTF_8).use { load(it) }
    }

    override fun get(key: String): String? = synchronized(values) { values.getProperty(key) }

    override fun put(key: String, value: String) {
        synchronized(values) {
            if (values.getProperty(key) == value) return
            values.setProperty(key, value)
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writer(Charsets.UTF_8).use { values.store(it, null) }
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }
    }
}
