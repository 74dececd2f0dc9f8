package com.talsatix.app.ui

import com.talsatix.app.player.NowInfo
import com.talsatix.shared.player.localStreamTitle
import com.talsatix.shared.player.PlaybackPort

/** Hands the client's local stream title to the live poll of [nowInfo]. */
internal fun updateLiveTitle(nowInfo: NowInfo, client: PlaybackPort?) {
    // With a null client, both arguments to localStreamTitle are null.
    nowInfo.live.localTitle(localStreamTitle(client?.now, client?.nowItem()))
}
