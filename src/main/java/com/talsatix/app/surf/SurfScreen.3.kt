package com.talsatix.app.surf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.player.NowRing
import com.talsatix.app.player.NowRingMode
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocScrim
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.SurfPage
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

@Composable
private fun SurfPageView(
    page: SurfPage,
    index: Int,
    ui: SurfUi,
    controller: SurfController,
    swipe: WaveSwipeState,
    countdown: Boolean,
    onShareSite: (String, String) -> Unit,
    warningMs: Long = 5000L,
    ringMode: NowRingMode? = null,
    onKeepListening: (() -> Unit)? = null,
) {
    // Position is 1-based: index 0 of 5 pages passes 1 and 5.
    val position = ocString(OcStr.surf_position, index + 1, ui.pages.size)

    val shareLabel = ocString(OcStr.surf_share)

    val nextLabel = ocString(OcStr.surf_next_wave)
    val previousLabel = ocString(OcStr.surf_previous_wave)
    // Rebuilt only when the position, either label or the swipe state changes.
    val pageSemantics = remember(position, nextLabel, previousLabel, swipe) {
        surfPageSemantics(position, nextLabel, previousLabel, swipe)
    }

    // Controller callbacks remembered per controller so the children get stable lambdas.
    val scanClock = remember(controller) { controller::scanClockMs }
    val toggleAuto = remember(controller) { controller::toggleAuto }
    val like = remember(controller) { controller::like }
    val notForMe = remember(controller) { controller::notForMe }
    // Also keyed on onKeepListening so a new callback is picked up. The controller runs first,
    // then the optional callback.
    val keepListening = remember(controller, onKeepListening) {
        { controller.keepListening(); onKeepListening?.invoke() }
    }

    // clipToBounds keeps children such as the blurred backdrop from drawing past the page's
    // bounds.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            // Page semantics: position and the next/previous wave labels.
            .semantics(mergeDescendants = false, properties = pageSemantics),
        contentAlignment = Alignment.TopStart,
    ) {
        // Blurred full-bleed copy of the artwork behind the page.
        Artwork(
            data = page.artwork,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().blur(OcDimens.surfBlur),
            isLogo = false,
        )
        // Readability scrim over the backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ocScrim()),
        )

        // Swipe layer for moving between waves.
        Box(modifier = waveSwipe(Modifier.fillMaxSize(), swipe.handler))

        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                // Clear the floating top bar: touch-target height plus a gap.
                .padding(top = OcDimens.minTouch + OcDimens.gap),
            verticalArrangement = Arrangement.Top,
        ) {
            // weight(1f) gives the art area whatever height the card and meta block leave, so only
            // the art shrinks on short windows.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding),
                contentAlignment = Alignment.Center,
            ) {
                val scan = ui.advance
                // A negative remainingMs hides the countdown ring even when countdown is true.
                val scanShowing = countdown && scan.remainingMs >= 0L
                // The ring square is used whenever either a now ring or a visible countdown is
                // present; only with neither does the art get its plain frame.
                if (ringMode == null && !scanShowing) {
                    // No ring: plain framed artwork.
                    Artwork(
                        data = page.artwork,
                        contentDescription = null,
                        modifier = Modifier
                            .widthIn(max = OcDimens.surfArtMax)
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(OcDimens.cardCorner)),
                        isLogo = page.logo,
                        fallbackIcon = if (page.logo) stationLogoFallback(page.artwork) else null,
                    )
                } else {
                    // Art and ring share one square; the art is inset by the ring pad.
                    Box(
                        modifier = Modifier
                            .widthIn(max = OcDimens.surfArtMax + OcDimens.nowRingPad * 2)
                            .fillMaxWidth()
                            .aspectRatio(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        val ringMod = Modifier.fillMaxSize()

                        // The countdown ring takes the slot while scanning; otherwise the now ring, if any.
                        if (scanShowing) {
                            // Drawn before the art, so the art covers its centre and only the
                            // pad-wide ring edge stays visible.
                            SurfScanRing(
                                scan = scan,
                                warningMs = warningMs,
                                nowMs = scanClock,
                                modifier = scanRingSemantics(ringMod, scan, scanClock),
                            )
                        } else if (ringMode != null) {
                            // Always drawn with reducedMotion on inside the surf page.
                            NowRing(
                                mode = rememberBoundedRing(ringMode, index),
                                modifier = ringMod,
                                reducedMotion = true,
                            )
                        }

                        // Drawn after the ring, so the art sits on top of it. Insetting by
                        // nowRingPad on each side of a square capped at surfArtMax + 2 ×
                        // nowRingPad keeps the art at most surfArtMax wide, the same cap as the
                        // plain branch.
                        Artwork(
                            data = page.artwork,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(OcDimens.nowRingPad)
                                // Now-ring corner inside the ring; otherwise cardCorner.
                                .clip(RoundedCornerShape(if (ringMode != null) OcDimens.nowArtCorner else OcDimens.cardCorner)),
                            isLogo = page.logo,
                            fallbackIcon = if (page.logo) stationLogoFallback(page.artwork) else null,
                        )
                    }
                }
            }

            // Keep-listening card one gap under the art.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = OcDimens.gap),
                contentAlignment = Alignment.TopStart,
            ) {
                // The card gets ui.advance whenever countdown is true, even when remainingMs is
                // negative and the ring above is hidden; without countdown it gets null.
                KeepListeningCard(
                    wave = ui.wave,
                    scan = ui.advance.takeIf { countdown },
                    nowMs = scanClock,
                    onKeep = keepListening,
                )
            }

            // Scrim-backed meta block; the end inset keeps it clear of the rail.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ocScrim())
                    .padding(
                        start = OcDimens.gap,
                        top = OcDimens.gap,
                        end = OcDimens.gap + OcDimens.minTouch + OcDimens.gap,
                        bottom = OcDimens.gap,
                    ),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                // Hidden at zero or below. The count is passed twice: once to pick the plural
                // form, once as the format argument.
                if (ui.picksLeft > 0) {
                    val picksLeftLabel = ocPlural(
                        OcPlural.surf_picks_left,
                        ui.picksLeft,
                        ui.picksLeft,
                    )
                    Text(
                        text = picksLeftLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // The title wraps to at most three lines, then ellipsizes.
                Text(
                    text = page.title,
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null subtitle leaves no row, so the spacedBy gap is not added either.
                page.subtitle?.let { subtitle ->
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Action rail, vertically centered on the right edge; scrolls on short windows.
        // Like/Not-for-me only appear for a station, Share only when the page has a site.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .systemBarsPadding()
                .padding(end = OcDimens.smallGap)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            // Auto is always on the rail; its state mirrors ui.advance.on.
            RailButton(
                icon = OcIcon.auto_surf,
                label = ocString(OcStr.surf_auto),
                onClick = toggleAuto,
                state = ui.advance.on,
            )
            // The like and not-for-me states come from membership of this stationId in ui.liked
            // and ui.nope.
            page.stationId?.let { stationId ->
                RailButton(
                    icon = OcIcon.heart,
                    label = ocString(OcStr.surf_like),
                    onClick = like,
                    state = stationId in ui.liked,
                )
                RailButton(
                    icon = OcIcon.thumbs_down,
                    label = ocString(OcStr.surf_not_for_me),
                    onClick = notForMe,
                    state = stationId in ui.nope,
                )
            }
            page.site?.let { site ->
                // Remembered per site and label.
                val shareOnClick = remember(site, shareLabel, onShareSite) {
                    { onShareSite(site, shareLabel) }
                }
                // Share has no toggled state.
                RailButton(
                    icon = OcIcon.share,
                    label = shareLabel,
                    onClick = shareOnClick,
                )
            }
        }
    }
}
