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
    val MinTouch: Dp = 48.dp

    // MARK: - Spacing
    /** Horizontal content padding; screens may swap it via [useScreenPadding]. */
    var ScreenPadding: Dp = 12.dp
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
        ScreenPadding = padding
    }
    /**
     * This matches the 12dp ScreenPadding default but is a separate value. Swapping ScreenPadding
     * leaves Gap at 12dp.
     */
    val Gap: Dp = 12.dp
    val SmallGap: Dp = 8.dp

    // MARK: - Shape
    val CardCorner: Dp = 12.dp

    // MARK: - Cards / rows
    val ShelfCardWidth: Dp = 150.dp
    /**
     * This is the same 150dp as ShelfCardWidth but a separate constant, so changing one does not
     * move the other.
     */
    val ShelfArtwork: Dp = 150.dp

    // MARK: - Icons
    val ClipCircle: Dp = 72.dp
    /**
     * This is 4dp larger than the general Icon size (28 vs 24) and equal to TabIcon.
     */
    val RailIcon: Dp = 28.dp
    val Icon: Dp = 24.dp

    // MARK: - Bottom tab bar
    val TabBarHeight: Dp = 64.dp
    /**
     * A 28dp glyph in the 36dp-high pill leaves 4dp above and below it (36 − 28 = 8).
     */
    val TabIcon: Dp = 28.dp
    /**
     * The pill is as wide as the tab bar is high, 64dp each. The two are independent constants.
     */
    val TabPillWidth: Dp = 64.dp
    val TabPillHeight: Dp = 36.dp

    // MARK: - Surf cards
    /** Surf card height floor. */
    val SurfCardMinHeight: Dp = 168.dp

    /** Shelf / board rail artwork tile. */
    val HeroArtwork: Dp = 96.dp

    /** Charts board “on the chart” row — square artwork. */
    val ChartArtwork: Dp = 56.dp

    /** Bubbles board hero tile — square artwork inside its frame. */
    val BubbleArtwork: Dp = 80.dp

    /** Bubbles board roaming tile width. */
    val BubbleWidth: Dp = 104.dp

    /** World board roaming tile — banner artwork with overlaid label. */
    val WorldTileWidth: Dp = 200.dp

    /** Board loading skeleton height. */
    val SkeletonHeight: Dp = 120.dp

    // MARK: - Surf — portal / board / picker

    /** Surf artwork square cap. */
    val SurfArtMax: Dp = 320.dp

    /** Portal count-up disc (live channels). */
    val SurfCountDisc: Dp = 112.dp

    /** Portal background blur spread. */
    val SurfBlur: Dp = 40.dp

    // MARK: - Counted disc meter
    /** Count-up disc — artwork/seek inner diameter. */
    val Disc: Dp = 60.dp

    /** Disc ring stroke width. */
    val DiscRing: Dp = 3.dp

    // MARK: - Parked sliver badge
    /** Sliver badge diameter. */
    val DiscBadge: Dp = 28.dp

    /** Badge glyph size. */
    val DiscBadgeIcon: Dp = 16.dp

    /** How far the badge overhangs the right screen edge. */
    val DiscBadgeOverhang: Dp = 14.dp

    /** Peeking sliver width — all that remains on screen when parked. */
    val DiscSliverWidth: Dp = 20.dp

    /** Minimum sliver height to stay a touch & drag target. */
    val DiscSliverTarget: Dp = 48.dp

    /** Visible inset from the right edge before auto-parking. */
    val DiscEdge: Dp = 16.dp

    // MARK: - Now Playing
    val NowPlayingArt: Dp = 320.dp
    /**
     * 48dp matches MinTouch, so a seek control of this size still meets the touch-target floor.
     */
    val Seek: Dp = 48.dp
    val PlayButton: Dp = 64.dp
    /**
     * This is 12dp larger than PlayButton (76 vs 64).
     */
    val NowPlayButton: Dp = 76.dp
    /**
     * This is 20dp under NowPlayingArt (300 vs 320). The two are kept separate.
     */
    val NowPageArt: Dp = 300.dp
    val NowTab: Dp = 40.dp
    val NowPill: Dp = 44.dp

    // MARK: - Inner containers
    val StripCorner: Dp = 20.dp
    /**
     * This is the same 4dp as the vertical room a TabIcon leaves inside a TabPill.
     */
    val TabInset: Dp = 4.dp
    val TabMinCompact: Dp = 96.dp

    // MARK: - Rows
    val NowArtCorner: Dp = 16.dp
    val RowPadding: Dp = 10.dp
    /**
     * 76dp is the 56dp RowArtwork plus RowPadding of 10dp above and below (56 + 2 × 10 = 76).
     * Change any of the three and the other two may need to change with it.
     */
    val RowMinHeight: Dp = 76.dp
    val RowArtwork: Dp = 56.dp
    /**
     * 48dp matches MinTouch, so a trailing control of this size still meets the touch-target
     * floor.
     */
    val RowTrailing: Dp = 48.dp
    /**
     * This matches Gap and TopTileGap at 12dp, but each can change on its own.
     */
    val GridGap: Dp = 12.dp

    // MARK: - Now Playing controls
    val NowPrimary: Dp = 56.dp
    val NowRingPad: Dp = 24.dp
    val NowLivePill: Dp = 28.dp
    val NowLiveDot: Dp = 6.dp
    val NowActionCell: Dp = 56.dp
    val NowMenuRow: Dp = 56.dp
    val NowBadge: Dp = 18.dp
    /**
     * These ring values are separate constants; none is derived from another. Peak is 6dp above
     * rest (10 vs 4).
     */
    val NowRingStroke: Dp = 2.dp
    val NowRingGap: Dp = 4.dp
    val NowRingRest: Dp = 4.dp
    val NowRingPeak: Dp = 10.dp

    // MARK: - Station Now Playing

    /** Station fact-row icon circle diameter. */
    val StationChip: Dp = 30.dp

    /** Station fact-row horizontal padding. */
    val StationChipPad: Dp = 12.dp

    /** Station fact-row height floor. */
    val StationFactRow: Dp = 52.dp

    /** Station tuned-chip / transcript corner radius. */
    val StationTrackCorner: Dp = 8.dp

    /** Station divider / outline stroke. */
    val StationHairline: Dp = 1.dp

    /** Station art → column-title gap. */
    val StationHeroGap: Dp = 14.dp

    /** Station tuned-chip → play gap. */
    val StationBeforePlay: Dp = 20.dp

    /** Station escape-hatch (Listen on / transcript) → related-shelf gap. */
    val StationBeforeRelated: Dp = 28.dp

    // MARK: - Book Now Playing

    /** Book cover frame. */
    val BookHeroCover: Dp = 148.dp

    /** Book chapter row vertical footprint. */
    val BookChapterRowMin: Dp = 64.dp

    /** Book chapter index-badge diameter. */
    val BookChapterBadge: Dp = 32.dp

    /** Book scrubber bar height. */
    val BookProgressTrack: Dp = 4.dp

    /** Book in-chapter mini-meter height. */
    val BookChapterTrack: Dp = 3.dp

    /** Book vertical gap between sections. */
    val BookSectionGap: Dp = 28.dp

    /** Book bottom padding. */
    val BookBottomPad: Dp = 96.dp

    // MARK: - Browse categories & charts

    /** Ranked-row minimum size. */
    val CountRowMin: Dp = 56.dp

    /** Chart tile count-badge pill width. */
    val CountBadgeWidth: Dp = 40.dp

    /** Chart tile count-badge pill height. */
    val CountBadgeHeight: Dp = 28.dp

    /** Chart tile count-badge corner radius. */
    val CountBadgeCorner: Dp = 8.dp

    /** Chart-card corner radius. */
    val CountCardCorner: Dp = 16.dp

    /** Chart card width. */
    val ChartCardWidth: Dp = 236.dp

    /** Chart card width on compact window classes. */
    val ChartCardMinWidth: Dp = 200.dp

    /** Rail card gap. */
    val ChartCardGap: Dp = 10.dp

    /** Chart card height. */
    val ChartCardHeight: Dp = 72.dp

    /** Artwork tile inside a chart card. */
    val ChartCardArt: Dp = 52.dp

    /** 3dp spectrum bar on the chart card artwork. */
    val ChartCardBar: Dp = 3.dp

    /** Count-badge / hairline rim stroke. */
    val CountHairline: Dp = 1.dp

    /** Category filter canvas corner radius. */
    val FilterCorner: Dp = 28.dp

    /** Category chip corner radius. */
    val ChipCorner: Dp = 20.dp

    /** Top-5 stat tile minimum width in the adaptive grid. */
    val TopTileMin: Dp = 72.dp

    /** Top-5 stat tile grid gap. */
    val TopTileGap: Dp = 12.dp

    /** Counted-listen bar height for clip stat tiles and rows. */
    val ClipBarHeight: Dp = 3.dp

    /** 4dp gap between clip stat labels and their bars. */
    val ClipBarGap: Dp = 4.dp

    // MARK: - Clip creator

    /** Clip card edge padding. */
    val ClipSide: Dp = 12.dp

    /** Tuner-header station artwork thumbnail size. */
    val ClipHeaderArt: Dp = 36.dp

    /** Tuner-header station artwork thumbnail corner radius. */
    val ClipHeaderArtCorner: Dp = 8.dp

    /** Clip card artwork stage size cap. */
    val ClipStageArt: Dp = 148.dp

    /** Clip card artwork stage size floor. */
    val ClipStageArtMin: Dp = 96.dp

    /** Clip card artwork corner radius. */
    val ClipArtCorner: Dp = 20.dp

    /** Clip stage waveform height floor. */
    val ClipWave: Dp = 44.dp

    /** Clip stage waveform bar width. */
    val ClipWaveBar: Dp = 3.dp

    /** Clip stage waveform bar gap. */
    val ClipWaveGap: Dp = 2.dp

    /** Clip stage waveform track height. */
    val ClipWaveTrack: Dp = 2.dp

    /** Clip action row control height. */
    val ClipActionHeight: Dp = 52.dp

    /** Clip notice corner radius. */
    val ClipNoticeCorner: Dp = 16.dp

    /** Swipe-to-close window y-travel. */
    val ClipSwipeClose: Dp = 90.dp

    /** Swipe-to-close window side margin. */
    val ClipSwipeSide: Dp = 60.dp

    /** 3dp ring-bar dashed gap. */
    val ClipRingGap: Dp = 3.dp

    /** 2dp ring-bar dash width + hairline stroke. */
    val ClipRingStroke: Dp = 2.dp

    // MARK: - Personal collections

    /** Featured collection cover square size cap. */
    val CollectionFeaturedCover: Dp = 104.dp

    /** Featured cover corner radius. */
    val CollectionFeaturedCorner: Dp = 10.dp

    /** Featured-card width. */
    val CollectionFeaturedWidth: Dp = 300.dp

    /** Image-count pill height. */
    val CollectionPillHeight: Dp = 22.dp

    /** Image-count pill inset from the cover corner. */
    val CollectionPillInset: Dp = 8.dp

    /** Follower avatar diameter. */
    val CollectionAvatar: Dp = 16.dp

    /** Create-collection glyph size. */
    val CollectionGlyph: Dp = 32.dp

    /** Collection row gap. */
    val CollectionRowGap: Dp = 16.dp

    /** Collection section gap. */
    val CollectionSectionGap: Dp = 24.dp

    /** Create-success check-circle size cap. */
    val CreateSuccessIcon: Dp = 72.dp

    /** Create-success card stack gap. */
    val CreateCardGap: Dp = 16.dp

    // MARK: - Alerts & live presence

    /** Badge pill minimum diameter. */
    val BadgeMin: Dp = 18.dp

    /** Badge horizontal padding. */
    val BadgePadding: Dp = 5.dp

    /** Badge inset from the host's trailing bound. */
    val BadgeInsetEnd: Dp = 4.dp

    /** Badge inset from the host's top bound (offset above it). */
    val BadgeInsetTop: Dp = 6.dp

    /** Inbox row leading size. */
    val InboxLeading: Dp = 44.dp

    /** Inbox dot diameter. */
    val InboxDot: Dp = 10.dp

    /** Empty-state glyph size. */
    val InboxEmptyIcon: Dp = 48.dp

    // MARK: - Account & device management

    /** Device glyph tile; the current device uses the larger tile. */
    val DeviceTile: Dp = 44.dp
    /**
     * This is the larger tile for the current device, 8dp bigger than DeviceTile (52 vs 44).
     */
    val DeviceCurrentTile: Dp = 52.dp

    /** Grouped-list card radius. */
    val GroupCorner: Dp = 18.dp

    /** Preference toggle-row horizontal inset from the card edge. */
    val PrefRowPadding: Dp = 10.dp

    /** Grouped-list divider stroke. */
    val Hairline: Dp = 1.dp

    /** Account header avatar size. */
    val AccountAvatar: Dp = 96.dp

    /** Connected-providers chip height. */
    val AccountChip: Dp = 32.dp

    /** Leading glyph inside a connected-providers chip. */
    val AccountChipIcon: Dp = 18.dp

    /** Account screen header-block content top padding. */
    val AccountHeaderTop: Dp = 24.dp

    /** Account screen gap between grouped lists. */
    val AccountGroupGap: Dp = 8.dp

    // MARK: - Onboarding tune

    /** Fixed Choose-row stripe height. */
    val TuneStripe: Dp = 48.dp

    /** Segmented Play/Auto-tune capsule height. */
    val TuneCapsule: Dp = 32.dp

    /** Segmented-capsule leading glyph size. */
    val TuneCapsuleIcon: Dp = 18.dp

    /** Width at which Choose rows go side by side. */
    val TunePanelWide: Dp = 840.dp

    /** Choose-phase panel width cap. */
    val TunePanelMaxWidth: Dp = 960.dp

    /** Right-rail width for the landscape Play phase. */
    val TuneRailWidth: Dp = 320.dp

    /** Station-tile glyph box inside the stripe. */
    val TuneTile: Dp = 44.dp

    /** Play-phase hero glyph diameter. */
    val TuneHeroGlyph: Dp = 128.dp

    /** Compact Play-phase hero glyph diameter. */
    val TuneHeroGlyphCompact: Dp = 72.dp

    /** Hero snippet-panel corner radius. */
    val TuneHeroCorner: Dp = 28.dp

    /** Station-identity avatar in the Play hero. */
    val TuneAvatar: Dp = 64.dp

    /** ChoosePeek station avatar. */
    val TunePeekAvatar: Dp = 32.dp

    /** Tuning counter chip size. */
    val TuneStepPill: Dp = 36.dp

    /** Focus rim width. */
    val TuneOutline: Dp = 1.5.dp

    /** Hero pool grid cell size. */
    val TunePoolCell: Dp = 96.dp

    /** Mix logo size outside a card. */
    val TuneMixLogo: Dp = 56.dp

    /** Right-rail row glyph tile. */
    val TuneRailGlyph: Dp = 28.dp

    /** Size of the "vs" mark in the Choose mat. */
    val TuneVs: Dp = 40.dp

    /** Dashed-ring extra radius + dash weight. */
    val TuneRing: Dp = 2.dp

    /** Armed dot diameter. */
    val TuneDot: Dp = 10.dp

    /** Rail column width with labels. */
    val RailLabels: Dp = 88.dp

    /** Rail column width with icons only. */
    val RailIcons: Dp = 72.dp

    /** Rail action-glyph pill width. */
    val RailPillWidth: Dp = 56.dp

    /** Rail action-glyph pill height. */
    val RailPillHeight: Dp = 32.dp

    /**
     * These are the rail's top padding with labels and with icons only. They pair with RailLabels
     * and RailIcons.
     */
    val RailTopLabels: Dp = 20.dp
    val RailTopIcons: Dp = 12.dp

    /** Rail item gap with labels / with icons only. */
    val RailGapLabels: Dp = 16.dp
    /**
     * This is the icons-only half of the pair described above. The labelled value is
     * RailGapLabels.
     */
    val RailGapIcons: Dp = 10.dp

    // MARK: - Panes

    /** Pane column width. */
    val Pane: Dp = 400.dp

    /** Pane artwork size cap. */
    val PaneArtMax: Dp = 288.dp

    /** Pane artwork size floor. */
    val PaneArtMin: Dp = 200.dp

    /** Docked bar height. */
    val DockedBar: Dp = 80.dp
}
