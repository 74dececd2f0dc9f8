/*
 * Tests the now-playing info helpers: nowInfoTarget picks the subject to describe from the playing
 * item, nowSections decides which sections show from the data present, livePollDelayMs spaces
 * polls for the live title, and backPillFor decides whether a jump offers a way back.
 */
package com.talsatix.shared.player

import com.talsatix.shared.store.RecordKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NowSectionsTest {
    @Test
    fun theInfoSubjectFollowsTheItemKind() {
        val radio = PlayableItem(playableId(PlayableKind.RADIO, "s1"), PlayableKind.RADIO, "R", "u",
            stationSlug = "jazz-fm", ref = PlayableRef(RecordKind.STATION, "s1"))
        // With a station slug the first field gets an "s/" prefix; without it the ref id fills
        // both fields.
        assertEquals(NowInfoTarget.Station("s/jazz-fm", "jazz-fm"), nowInfoTarget(radio))
        assertEquals(NowInfoTarget.Station("s1", "s1"), nowInfoTarget(radio.copy(stationSlug = null)))
        val chapter = PlayableItem(playableId(PlayableKind.AUDIOBOOK_CHAPTER, "c1"), PlayableKind.AUDIOBOOK_CHAPTER, "C", "u",
            ref = PlayableRef(RecordKind.CHAPTER, "c1", parentId = "b1", bookSlug = "moby"))
        // A chapter points at its book slug, and without a ref there is no subject.
        assertEquals(NowInfoTarget.Chapter("moby"), nowInfoTarget(chapter))
        assertNull(nowInfoTarget(chapter.copy(ref = null)))
    }

    @Test
    fun sectionsNeedWhatTheyShowAndAFailureWithNothingIsQuiet() {
        val station = NowInfoTarget.Station("s/a", "a")
        assertEquals(
            listOf(NowSection.ON_AIR, NowSection.STATION_ABOUT, NowSection.RELATED),
            nowSections(NowSectionInput(station, onAir = true, stationPage = true, recs = true, hasDetail = true)),
        )
        // A failure with a subject shows a single QUIET section; without a subject nothing shows.
        assertEquals(listOf(NowSection.QUIET), nowSections(NowSectionInput(station, unavailable = true)))
        assertEquals(emptyList<NowSection>(), nowSections(NowSectionInput(null, unavailable = true)))
    }

    @Test
    fun livePollsBackOffOnFailureAndComeSoonAfterATitleChange() {
        // No failures gives 30 s, two give 120 s and nine are capped at 300 s.
        assertEquals(30_000L, livePollDelayMs(0, null, 0L))
        assertEquals(120_000L, livePollDelayMs(2, null, 0L))
        assertEquals(300_000L, livePollDelayMs(9, null, 0L))
        // When the second and third arguments are equal the delay drops to 5 s; 5000 ms apart it
        // is back to 30 s.
        assertEquals(5_000L, livePollDelayMs(0, 10_000L, 10_000L))
        assertEquals(30_000L, livePollDelayMs(0, 10_000L, 15_000L))
    }

    @Test
    fun onlyALongJumpOffersAWayBack() {
        // A jump from 60 s to 300 s offers a pill back to 60 s, keeping the cause and the last
        // argument.
        assertEquals(BackPill(60_000L, JumpCause.CHAPTER_NEXT, 5L), backPillFor(60_000L, 300_000L, JumpCause.CHAPTER_NEXT, 5L))
        // A 5 s jump is too short to offer one.
        assertNull(backPillFor(60_000L, 65_000L, JumpCause.TRANSCRIPT_LINE, 5L))
    }
}
