package com.talsatix.app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared spacing and sizing constants.
 *
 * Phone values. Screen code may substitute a responsive screen padding via
 * [useScreenPadding], but components should read from here so visual rhythm
 * stays consistent across surfaces.
 */
object OcDimens {
    // MARK: - Touch targets
    val minTouch: Dp = 48.dp

    // MARK: - Spacing
    /** Horizontal content padding; screens may swap it via [useScreenPadding]. */
    var screenPadding: Dp = 12.dp
        /**
         * Only useScreenPadding can change this. It is a plain property on a singleton, not
         * Compose state, so changing it does not recompose anything that has already read it. Only
         * later reads see the new value.
         */
        private set

    /**
     * This is process-wide: the most recent call wins for every screen and component. The value is
     * not checked, so any Dp is stored as given, including zero or negative. Callers that want the
     * 12dp default back must pass it again.
     */
    fun useScreenPadding(padding: Dp) {
        screenPadding = padding
    }
    /**
     * This matches the 12dp screenPadding default but is a separate value. Swapping screenPadding
     * leaves gap at 12dp.
     */
    val gap: Dp = 12.dp
    val smallGap: Dp = 8.dp

    // MARK: - Shape
    val cardCorner: Dp = 12.dp

    // MARK: - Cards / rows
    val shelfCardWidth: Dp = 150.dp
    /**
     * This is the same 150dp as shelfCardWidth but a separate constant, so changing one does not
     * move the other.
     */
    val shelfArtwork: Dp = 150.dp

    // MARK: - Icons
    val clipCircle: Dp = 72.dp
    /**
     * This is 4dp larger than the general icon size (28 vs 24) and equal to tabIcon.
     */
    val railIcon: Dp = 28.dp
    val icon: Dp = 24.dp

    // MARK: - Bottom tab bar
    val tabBarHeight: Dp = 64.dp
    /**
     * A 28dp glyph in the 36dp-high pill leaves 4dp above and below it (36 − 28 = 8).
     */
    val tabIcon: Dp = 28.dp
    /**
     * The pill is as wide as the tab bar is high, 64dp each. The two are independent constants.
     */
    val tabPillWidth: Dp = 64.dp
    val tabPillHeight: Dp = 36.dp

    // MARK: - Surf cards
    /** Surf card height floor. */
    val surfCardMinHeight: Dp = 168.dp

    /** Shelf / board rail artwork tile. */
    val heroArtwork: Dp = 96.dp

    /** Charts board “on the chart” row — square artwork. */
    val chartArtwork: Dp = 56.dp

    /** Bubbles board hero tile — square artwork inside its frame. */
    val bubbleArtwork: Dp = 80.dp

    /** Bubbles board roaming tile width. */
    val bubbleWidth: Dp = 104.dp

    /** World board roaming tile — banner artwork with overlaid label. */
    val worldTileWidth: Dp = 200.dp

    /** Board loading skeleton height. */
    val skeletonHeight: Dp = 120.dp

    // MARK: - Surf — portal / board / picker

    /** Surf artwork square cap. */
    val surfArtMax: Dp = 320.dp

    /** Portal count-up disc (live channels). */
    val surfCountDisc: Dp = 112.dp

    /** Portal background blur spread. */
    val surfBlur: Dp = 40.dp

    // MARK: - Counted disc meter
    /** Count-up disc — artwork/seek inner diameter. */
    val disc: Dp = 60.dp

    /** disc ring stroke width. */
    val discRing: Dp = 3.dp

    // MARK: - Parked sliver badge
    /** Sliver badge diameter. */
    val discBadge: Dp = 28.dp

    /** Badge glyph size. */
    val discBadgeIcon: Dp = 16.dp

    /** How far the badge overhangs the right screen edge. */
    val discBadgeOverhang: Dp = 14.dp

    /** Peeking sliver width — all that remains on screen when parked. */
    val discSliverWidth: Dp = 20.dp

    /** Minimum sliver height to stay a touch & drag target. */
    val discSliverTarget: Dp = 48.dp

    /** Visible inset from the right edge before auto-parking. */
    val discEdge: Dp = 16.dp

    // MARK: - Now Playing
    val nowPlayingArt: Dp = 320.dp
    /**
     * 48dp matches minTouch, so a seek control of this size still meets the touch-target floor.
     */
    val seek: Dp = 48.dp
    val playButton: Dp = 64.dp
    /**
     * This is 12dp larger than playButton (76 vs 64).
     */
    val nowPlayButton: Dp = 76.dp
    /**
     * This is 20dp under nowPlayingArt (300 vs 320). The two are kept separate.
     */
    val nowPageArt: Dp = 300.dp
    val nowTab: Dp = 40.dp
    val nowPill: Dp = 44.dp

    // MARK: - Inner containers
    val stripCorner: Dp = 20.dp
    /**
     * This is the same 4dp as the vertical room a tabIcon leaves inside a TabPill.
     */
    val tabInset: Dp = 4.dp
    val tabMinCompact: Dp = 96.dp

    // MARK: - Rows
    val nowArtCorner: Dp = 16.dp
    val rowPadding: Dp = 10.dp
    /**
     * 76dp is the 56dp rowArtwork plus rowPadding of 10dp above and below (56 + 2 × 10 = 76).
     * Change any of the three and the other two may need to change with it.
     */
    val rowMinHeight: Dp = 76.dp
    val rowArtwork: Dp = 56.dp
    /**
     * 48dp matches minTouch, so a trailing control of this size still meets the touch-target
     * floor.
     */
    val rowTrailing: Dp = 48.dp
    /**
     * This matches gap and topTileGap at 12dp, but each can change on its own.
     */
    val gridGap: Dp = 12.dp

    // MARK: - Now Playing controls
    val nowPrimary: Dp = 56.dp
    val nowRingPad: Dp = 24.dp
    val nowLivePill: Dp = 28.dp
    val nowLiveDot: Dp = 6.dp
    val nowActionCell: Dp = 56.dp
    val nowMenuRow: Dp = 56.dp
    val nowBadge: Dp = 18.dp
    /**
     * These ring values are separate constants; none is derived from another. Peak is 6dp above
     * rest (10 vs 4).
     */
    val nowRingStroke: Dp = 2.dp
    val nowRingGap: Dp = 4.dp
    val nowRingRest: Dp = 4.dp
    val nowRingPeak: Dp = 10.dp

    // MARK: - Station Now Playing

    /** Station fact-row icon circle diameter. */
    val stationChip: Dp = 30.dp

    /** Station fact-row horizontal padding. */
    val stationChipPad: Dp = 12.dp

    /** Station fact-row height floor. */
    val stationFactRow: Dp = 52.dp

    /** Station tuned-chip / transcript corner radius. */
    val stationTrackCorner: Dp = 8.dp

    /** Station divider / outline stroke. */
    val stationHairline: Dp = 1.dp

    /** Station art → column-title gap. */
    val stationHeroGap: Dp = 14.dp

    /** Station tuned-chip → play gap. */
    val stationBeforePlay: Dp = 20.dp

    /** Station escape-hatch (Listen on / transcript) → related-shelf gap. */
    val stationBeforeRelated: Dp = 28.dp

    // MARK: - Book Now Playing

    /** Book cover frame. */
    val bookHeroCover: Dp = 148.dp

    /** Book chapter row vertical footprint. */
    val bookChapterRowMin: Dp = 64.dp

    /** Book chapter index-badge diameter. */
    val bookChapterBadge: Dp = 32.dp

    /** Book scrubber bar height. */
    val bookProgressTrack: Dp = 4.dp

    /** Book in-chapter mini-meter height. */
    val bookChapterTrack: Dp = 3.dp

    /** Book vertical gap between sections. */
    val bookSectionGap: Dp = 28.dp

    /** Book bottom padding. */
    val bookBottomPad: Dp = 96.dp

    // MARK: - Browse categories & charts

    /** Ranked-row minimum size. */
    val countRowMin: Dp = 56.dp

    /** Chart tile count-badge pill width. */
    val countBadgeWidth: Dp = 40.dp

    /** Chart tile count-badge pill height. */
    val countBadgeHeight: Dp = 28.dp

    /** Chart tile count-badge corner radius. */
    val countBadgeCorner: Dp = 8.dp

    /** Chart-card corner radius. */
    val countCardCorner: Dp = 16.dp

    /** Chart card width. */
    val chartCardWidth: Dp = 236.dp

    /** Chart card width on compact window classes. */
    val chartCardMinWidth: Dp = 200.dp

    /** Rail card gap. */
    val chartCardGap: Dp = 10.dp

    /** Chart card height. */
    val chartCardHeight: Dp = 72.dp

    /** Artwork tile inside a chart card. */
    val chartCardArt: Dp = 52.dp

    /** 3dp spectrum bar on the chart card artwork. */
    val chartCardBar: Dp = 3.dp

    /** Count-badge / hairline rim stroke. */
    val countHairline: Dp = 1.dp

    /** Category filter canvas corner radius. */
    val filterCorner: Dp = 28.dp

    /** Category chip corner radius. */
    val chipCorner: Dp = 20.dp

    /** Top-5 stat tile minimum width in the adaptive grid. */
    val topTileMin: Dp = 72.dp

    /** Top-5 stat tile grid gap. */
    val topTileGap: Dp = 12.dp

    /** Counted-listen bar height for clip stat tiles and rows. */
    val clipBarHeight: Dp = 3.dp

    /** 4dp gap between clip stat labels and their bars. */
    val clipBarGap: Dp = 4.dp

    // MARK: - Clip creator

    /** Clip card edge padding. */
    val clipSide: Dp = 12.dp

    /** Tuner-header station artwork thumbnail size. */
    val clipHeaderArt: Dp = 36.dp

    /** Tuner-header station artwork thumbnail corner radius. */
    val clipHeaderArtCorner: Dp = 8.dp

    /** Clip card artwork stage size cap. */
    val clipStageArt: Dp = 148.dp

    /** Clip card artwork stage size floor. */
    val clipStageArtMin: Dp = 96.dp

    /** Clip card artwork corner radius. */
    val clipArtCorner: Dp = 20.dp

    /** Clip stage waveform height floor. */
    val clipWave: Dp = 44.dp

    /** Clip stage waveform bar width. */
    val clipWaveBar: Dp = 3.dp

    /** Clip stage waveform bar gap. */
    val clipWaveGap: Dp = 2.dp

    /** Clip stage waveform track height. */
    val clipWaveTrack: Dp = 2.dp

    /** Clip action row control height. */
    val clipActionHeight: Dp = 52.dp

    /** Clip notice corner radius. */
    val clipNoticeCorner: Dp = 16.dp

    /** Swipe-to-close window y-travel. */
    val clipSwipeClose: Dp = 90.dp

    /** Swipe-to-close window side margin. */
    val clipSwipeSide: Dp = 60.dp

    /** 3dp ring-bar dashed gap. */
    val clipRingGap: Dp = 3.dp

    /** 2dp ring-bar dash width + hairline stroke. */
    val clipRingStroke: Dp = 2.dp

    // MARK: - Personal collections

    /** Featured collection cover square size cap. */
    val collectionFeaturedCover: Dp = 104.dp

    /** Featured cover corner radius. */
    val collectionFeaturedCorner: Dp = 10.dp

    /** Featured-card width. */
    val collectionFeaturedWidth: Dp = 300.dp

    /** Image-count pill height. */
    val collectionPillHeight: Dp = 22.dp

    /** Image-count pill inset from the cover corner. */
    val collectionPillInset: Dp = 8.dp

    /** Follower avatar diameter. */
    val collectionAvatar: Dp = 16.dp

    /** Create-collection glyph size. */
    val collectionGlyph: Dp = 32.dp

    /** Collection row gap. */
    val collectionRowGap: Dp = 16.dp

    /** Collection section gap. */
    val collectionSectionGap: Dp = 24.dp

    /** Create-success check-circle size cap. */
    val createSuccessIcon: Dp = 72.dp

    /** Create-success card stack gap. */
    val createCardGap: Dp = 16.dp

    // MARK: - Alerts & live presence

    /** Badge pill minimum diameter. */
    val badgeMin: Dp = 18.dp

    /** Badge horizontal padding. */
    val badgePadding: Dp = 5.dp

    /** Badge inset from the host's trailing bound. */
    val badgeInsetEnd: Dp = 4.dp

    /** Badge inset from the host's top bound (offset above it). */
    val badgeInsetTop: Dp = 6.dp

    /** Inbox row leading size. */
    val inboxLeading: Dp = 44.dp

    /** Inbox dot diameter. */
    val inboxDot: Dp = 10.dp

    /** Empty-state glyph size. */
    val inboxEmptyIcon: Dp = 48.dp

    // MARK: - Account & device management

    /** Device glyph tile; the current device uses the larger tile. */
    val deviceTile: Dp = 44.dp
    /**
     * This is the larger tile for the current device, 8dp bigger than deviceTile (52 vs 44).
     */
    val deviceCurrentTile: Dp = 52.dp

    /** Grouped-list card radius. */
    val groupCorner: Dp = 18.dp

    /** Preference toggle-row horizontal inset from the card edge. */
    val prefRowPadding: Dp = 10.dp

    /** Grouped-list divider stroke. */
    val hairline: Dp = 1.dp

    /** Account header avatar size. */
    val accountAvatar: Dp = 96.dp

    /** Connected-providers chip height. */
    val accountChip: Dp = 32.dp

    /** Leading glyph inside a connected-providers chip. */
    val accountChipIcon: Dp = 18.dp

    /** Account screen header-block content top padding. */
    val accountHeaderTop: Dp = 24.dp

    /** Account screen gap between grouped lists. */
    val accountGroupGap: Dp = 8.dp

    // MARK: - Onboarding tune

    /** Fixed Choose-row stripe height. */
    val tuneStripe: Dp = 48.dp

    /** Segmented Play/Auto-tune capsule height. */
    val tuneCapsule: Dp = 32.dp

    /** Segmented-capsule leading glyph size. */
    val tuneCapsuleIcon: Dp = 18.dp

    /** Width at which Choose rows go side by side. */
    val tunePanelWide: Dp = 840.dp

    /** Choose-phase panel width cap. */
    val tunePanelMaxWidth: Dp = 960.dp

    /** Right-rail width for the landscape Play phase. */
    val tuneRailWidth: Dp = 320.dp

    /** Station-tile glyph box inside the stripe. */
    val tuneTile: Dp = 44.dp

    /** Play-phase hero glyph diameter. */
    val tuneHeroGlyph: Dp = 128.dp

    /** Compact Play-phase hero glyph diameter. */
    val tuneHeroGlyphCompact: Dp = 72.dp

    /** Hero snippet-panel corner radius. */
    val tuneHeroCorner: Dp = 28.dp

    /** Station-identity avatar in the Play hero. */
    val tuneAvatar: Dp = 64.dp

    /** ChoosePeek station avatar. */
    val tunePeekAvatar: Dp = 32.dp

    /** Tuning counter chip size. */
    val tuneStepPill: Dp = 36.dp

    /** Focus rim width. */
    val tuneOutline: Dp = 1.5.dp

    /** Hero pool grid cell size. */
    val tunePoolCell: Dp = 96.dp

    /** Mix logo size outside a card. */
    val tuneMixLogo: Dp = 56.dp

    /** Right-rail row glyph tile. */
    val tuneRailGlyph: Dp = 28.dp

    /** Size of the "vs" mark in the Choose mat. */
    val tuneVs: Dp = 40.dp

    /** Dashed-ring extra radius + dash weight. */
    val tuneRing: Dp = 2.dp

    /** Armed dot diameter. */
    val tuneDot: Dp = 10.dp

    /** Rail column width with labels. */
    val railLabels: Dp = 88.dp

    /** Rail column width with icons only. */
    val railIcons: Dp = 72.dp

    /** Rail action-glyph pill width. */
    val railPillWidth: Dp = 56.dp

    /** Rail action-glyph pill height. */
    val railPillHeight: Dp = 32.dp

    /**
     * These are the rail's top padding with labels and with icons only. They pair with railLabels
     * and railIcons.
     */
    val railTopLabels: Dp = 20.dp
    val railTopIcons: Dp = 12.dp

    /** Rail item gap with labels / with icons only. */
    val railGapLabels: Dp = 16.dp
    /**
     * This is the icons-only half of the pair described above. The labelled value is
     * railGapLabels.
     */
    val railGapIcons: Dp = 10.dp

    // MARK: - Panes

    /** pane column width. */
    val pane: Dp = 400.dp

    /** pane artwork size cap. */
    val paneArtMax: Dp = 288.dp

    /** pane artwork size floor. */
    val paneArtMin: Dp = 200.dp

    /** Docked bar height. */
    val dockedBar: Dp = 80.dp

    // MARK: - Small steps

    /** Tightest spacing step: stacked lines in a compact list. */
    val tight: Dp = 4.dp

    /** Second spacing step. */
    val space2: Dp = 8.dp

    /** Third spacing step. */
    val space3: Dp = 12.dp

    /** Default padding around a text block. */
    val pad: Dp = 12.dp

    /** Vertical gap around an item in a sheet list. */
    val itemGap: Dp = 8.dp

    /** Medium glyph, as in a search field's close button. */
    val iconMedium: Dp = 20.dp

    /** Spinner or badge inside a small button. */
    val tileBadgeSmall: Dp = 16.dp

    /** Width of the bar that marks the current transcript cue. */
    val cueBar: Dp = 3.dp

    /** Onboarding tune duel card artwork. */
    val tuneDuelArt: Dp = 96.dp

    /** Gutter outside an onboarding tune duel card. */
    val tuneDuelGutter: Dp = 6.dp
}
