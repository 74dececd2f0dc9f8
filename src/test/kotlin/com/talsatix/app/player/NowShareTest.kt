// Sharing what plays (J138) through the real program over the stand-in server: the player's Share
// hands the episode's page to the share sheet, and the episode's page, while that episode is
// under way, offers it from the current time with the time in the link.
package com.talsatix.app.player

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import com.talsatix.app.link.LinkRequest
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.SeekBy
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class NowShareTest {
    @Test
    fun j138ThePlayerSharesTheEpisodeAndItsPageSharesItFromTheCurrentTime() = withPlayerApp { app ->
        playAndOpen(app, listOf(morningBrief(app)))
        runOnUiThread {
            app.graph.playback.seekTo(83_450, SeekBy.SLIDER)
            app.graph.playback.pause()
        }
        tap("np.action.share")
        until { app.detailSlots.sharing?.second?.endsWith("/podcast/morning-brief/morning-brief-1") == true }
        tap("sheet.scrim")
        until { app.detailSlots.sharing == null }

        runOnUiThread { app.graph.links.post(LinkRequest(Screen.Episode("morning-brief", "morning-brief-1"), null)) }
        tap(hasContentDescription("Share episode"))
        tapText("Share from 1:23")
        until { app.detailSlots.sharing?.second?.endsWith("/podcast/morning-brief/morning-brief-1?t=83") == true }
    }
}
