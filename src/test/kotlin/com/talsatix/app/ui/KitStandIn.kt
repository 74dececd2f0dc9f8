// Test fixture: the locals the kit reads (English strings, blank icons, a sheet host, a back
// handler, settings in memory, a site opener that records) around a composable under test.
package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import com.talsatix.ui.icons.LocalOcIcons
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.OcIconPainters
import com.talsatix.ui.platform.DeviceSettings
import com.talsatix.ui.platform.LocalDeviceSettings
import com.talsatix.ui.platform.LocalOcBack
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.platform.OcBack
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.LocalOcStrings

/** Settings kept in a map. */
class MemSettings : DeviceSettings {
    val values = mutableMapOf<String, String>()
    override fun get(key: String): String? = values[key]
    override fun put(key: String, value: String) { values[key] = value }
}

/** A site opener that records what it was asked to open. */
class RecordingOpener : SiteOpener {
    val opened = mutableListOf<String>()
    override fun open(path: String): Boolean { opened += path; return true }
    override fun openUrl(url: String, external: Boolean): Boolean { opened += url; return true }
    override fun openMail(url: String): Boolean { opened += url; return true }
}

private object BlankIcons : OcIconPainters {
    @Composable override fun painter(icon: OcIcon): Painter = ColorPainter(Color.Gray)
    @Composable override fun wordmark(): Painter = ColorPainter(Color.Gray)
}

private object NoBack : OcBack {
    @Composable override fun Handler(enabled: Boolean, onBack: () -> Unit) = Unit
}

/** [content] with the kit's locals and a sheet host drawn over it. */
@Composable
fun WithKit(
    settings: DeviceSettings = MemSettings(),
    opener: SiteOpener = RecordingOpener(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalOcStrings provides DesktopOcStrings.load("en"),
        LocalOcIcons provides BlankIcons,
        LocalOcBack provides NoBack,
        LocalDeviceSettings provides settings,
        LocalSiteOpener provides opener,
        LocalSheetHost provides rememberSheetHostState(),
    ) {
        content()
        OcSheetHost()
    }
}
