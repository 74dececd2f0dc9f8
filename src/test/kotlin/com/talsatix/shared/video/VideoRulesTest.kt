/*
 * Checks videoAffordance, which picks Watch, Find or None for a track from its video id and two
 * boolean flags. It also checks the builders of the watch and search addresses.
 */
package com.talsatix.shared.video

import com.talsatix.shared.station.TrackRow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class VideoRulesTest {
    /**
     * Only the title, artist and video id are set.
     */
    private fun track(videoId: String?, artist: String? = "Nova Lights", title: String = "Glow") =
        TrackRow(title, artist, null, null, null, videoId)

    @Test
    fun `a known video is watched, otherwise it is found when the platform can`() {
        // The id is trimmed, and with a usable id the flags do not matter.
        assertEquals(VideoAffordance.Watch("dQw4w9WgXcQ"), videoAffordance(track(" dQw4w9WgXcQ "), false, false))
        // An id that fails the check falls through to Find when both flags are true.
        assertEquals(VideoAffordance.Find("Nova Lights", "Glow"), videoAffordance(track("too-short"), true, true))
        assertEquals(VideoAffordance.None, videoAffordance(track(null), true, false))
        assertEquals(VideoAffordance.None, videoAffordance(track(null), false, true))
        // A blank artist gives None even with both flags set.
        assertEquals(VideoAffordance.None, videoAffordance(track(null, artist = " "), true, true))
    }

    @Test
    fun `watch and search addresses need a valid id or some words`() {
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", youtubeWatchUrl("dQw4w9WgXcQ"))
        assertNull(youtubeWatchUrl("dQw4w9WgXc?"))
        // Spaces become "+" and "&" is percent-encoded.
        assertEquals("https://www.youtube.com/results?search_query=Nova+Lights+Glow%26Co", youtubeSearchUrl("Nova Lights", "Glow&Co"))
        // With no words at all there is no address.
        assertNull(youtubeSearchUrl(null, " "))
    }
}
