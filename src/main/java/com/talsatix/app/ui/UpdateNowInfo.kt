package com.talsatix.app.ui

import com.talsatix.app.player.NowInfo
import com.talsatix.app.station.StationOpener
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.station.isProvisional

/** Shows the item of a still provisional [StationOpener.opening], otherwise the
 *  client's current item; hides the info while it is not active. */
internal fun updateNowInfo(
    infoActive: Boolean,
    nowInfo: NowInfo,
    opener: StationOpener,
    client: PlaybackPort?
) {
    // A null client passes a null now to isProvisional; a null opening or client hands null to
    // show.
    if (infoActive) nowInfo.show(
        if (isProvisional(opener.opening, client?.now)) opener.opening?.item
        else client?.nowItem()
    ) else nowInfo.hide()
}
