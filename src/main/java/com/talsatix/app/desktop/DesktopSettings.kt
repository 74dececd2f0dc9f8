/*
 * The desktop build's runtime settings, read once from the environment (or a same-named system
 * property): the server origin and the folder the program keeps its data in.
 */
package com.talsatix.app.desktop

import java.io.File

/** The runtime settings the start reads. */
object DesktopSettings {
    /** The origin the code names where no server is set. */
    const val DEFAULT_ORIGIN = "https://radio.example"

    /** The server origin for every request and `origin` parameter (`TALSATIX_ORIGIN`). */
    val origin: String = (setting("TALSATIX_ORIGIN") ?: DEFAULT_ORIGIN).trimEnd('/')

    /** Where LocalStore and the settings persist (`TALSATIX_HOME`, default `~/.talsatix`). */
    val home: File = File(setting("TALSATIX_HOME") ?: File(System.getProperty("user.home"), ".talsatix").path)

    private fun setting(name: String): String? =
        (System.getProperty(name) ?: System.getenv(name))?.takeIf { it.isNotBlank() }
}
