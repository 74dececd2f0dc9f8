/*
 * The desktop SiteOpener: site pages and other addresses open in the system browser, mail links
 * in the mail program (java.awt.Desktop); without a browser the stand-in browser fetches the page.
 */
package com.talsatix.app.desktop

import com.talsatix.stubs.browser.FetchingBrowser
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.SiteOpener
import java.awt.Desktop
import java.net.URI

/**
 * Opens site paths against [origin]. [browse] shows an absolute address (default: the system
 * browser, else [FetchingBrowser]); [mail] hands a mailto: address to the mail program.
 */
class DesktopSiteOpener(
    private val origin: String,
    private val browse: (String) -> Boolean = ::systemBrowse,
    private val mail: (String) -> Boolean = ::systemMail,
) : SiteOpener {
    override fun open(path: String): Boolean =
        browse(origin.trimEnd('/') + (if (path.startsWith("/")) path else "/$path"))

    // On the desktop every page opens outside the program, so [external] changes nothing.
    override fun openUrl(url: String, external: Boolean): Boolean = browse(url)

    override fun openMail(url: String): Boolean = mail(url)

    companion object {
        private val fallback by lazy { FetchingBrowser { url, status -> UiLog.i("OcBrowser", "fetched status=$status ${url.substringBefore('?')}") } }

        /** The system browser when the desktop offers one, else the stand-in browser. */
        fun systemBrowse(url: String): Boolean {
            if (supports(Desktop.Action.BROWSE)) {
                try {
                    Desktop.getDesktop().browse(URI.create(url))
                    return true
                } catch (e: Exception) {
                    UiLog.i("OcBrowser", "system browser failed: ${e.javaClass.simpleName}")
                }
            }
            return fallback.open(url)
        }

        /** The system mail program; false when there is none. */
        fun systemMail(url: String): Boolean {
            if (!supports(Desktop.Action.MAIL)) return false
            return try {
                Desktop.getDesktop().mail(URI.create(url))
                true
            } catch (_: Exception) {
                false
            }
        }

        private fun supports(action: Desktop.Action): Boolean =
            try {
                Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)
            } catch (_: Exception) {
                false
            }
    }
}
