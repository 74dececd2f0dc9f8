/*
 * Renders the Tune flow as a bottom sheet driven by the state that TuneController exposes as ui.
 * TuneSheet tints the sheet with the selected wave's colours, then puts TopBar above
 * TuneOneColumn, which scrolls the current step's body and pins Footer beneath it. StepBody and
 * Footer each switch on ui.step, so a step's body and its buttons come from two separate when
 * branches that must be kept in agreement. Button taps call controller methods (next, skip, back,
 * close). FooterLayout either puts the hint and buttons in one row or stacks them, depending on
 * wide, which every caller in this file passes as false.
 */
package com.talsatix.app.tune

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.LocalSheetCloseButton
import com.talsatix.app.ui.LocalSheetSide
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.taste.TuneStep
import com.talsatix.shared.theme.WaveColors
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Alpha of the per-wave corner blobs inside the panel. */
private const val AURORA_ALPHA = 0.16f

/**
 * The Tune flow rendered as a bottom sheet. Step body scrolls while the
 * action buttons stay at the bottom of the sheet.
 */
@Composable
fun TuneSheet(controller: TuneController, onRide: (String) -> Unit) {
    val ui = controller.ui
    // While ui.open is false nothing is composed, so the sheet and its dismiss handler exist only
    // while the flow is open.
    if (!ui.open) return
    // Dismissing the sheet goes through controller.close, the same call the top bar's close button
    // makes.
    OcBottomSheet(onDismissRequest = controller::close, skipPartiallyExpanded = true) {
        // The selected wave's colours tint the sheet: corner blobs plus a top
        // accent line.
        val (c1, c2) = WaveColors.byId[ui.wave] ?: WaveColors.byId.getValue("pulse")
        // An unknown wave id falls back to the "pulse" colours, and getValue throws if "pulse"
        // itself is missing. drawBehind paints the blobs underneath all content. The first blob
        // fades from c1 at 0.16 alpha to transparent, centred on the top-right corner with a
        // radius of 0.7 times the larger side, so a 400 by 800 px sheet gets a 560 px radius.
        BoxWithConstraints(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .drawBehind {
                    // Corner blobs in the wave's two hues.
                    drawRect(
                        brush = Brush.radialGradient(
                            listOf(Color(c1).copy(alpha = AURORA_ALPHA), Color.Transparent),
                            center = Offset(size.width, 0f),
                            radius = size.maxDimension * 0.7f,
                        ),
                    )
                    // The second blob mirrors the first: it uses c2 and is centred on the
                    // bottom-left corner, so the two hues tint opposite corners.
                    drawRect(
                        brush = Brush.radialGradient(
                            listOf(Color(c2).copy(alpha = AURORA_ALPHA), Color.Transparent),
                            center = Offset(0f, size.height),
                            radius = size.maxDimension * 0.7f,
                        ),
                    )
                },
        ) {
            // The 2dp stripe takes its fixed height first, and the panel box's weight(1f) then
            // gives the panel all the remaining height.
            Column(Modifier.fillMaxSize()) {
                // Accent stripe in the wave's brush.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(waveBrush(ui.wave)),
                )
                // Panel is capped in width and centred.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    // The parent's TopCenter alignment centres the panel once the screen is wider
                    // than tunePanelMaxWidth; on narrower screens the panel fills the width. The
                    // bottom padding keeps the footer off the sheet's edge.
                    Column(
                        Modifier
                            .widthIn(max = OcDimens.tunePanelMaxWidth)
                            .fillMaxSize()
                            .padding(bottom = OcDimens.screenPadding),
                    ) {
                        TopBar(ui, wide = false, controller = controller)
                        // TuneOneColumn fills the rest of the panel below the top bar and divides
                        // that height itself between the scrolling body and the footer.
                        TuneOneColumn(ui, controller, onRide)
                    }
                }
            }
        }
    }
}

/**
 * The label reaches ocClickable with Role.Button, while the Icon's contentDescription is null, so
 * the icon adds no separate description of its own.
 */
@Composable
private fun IconButton(icon: OcIcon, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(OcDimens.minTouch)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon.ocIcon(),
            contentDescription = null,
            modifier = Modifier.size(OcDimens.icon),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
private fun TopBar(ui: TuneUi, wide: Boolean, controller: TuneController) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The WAVE step shows no back button; every other step gets one, which calls
        // controller.back.
        if (ui.step != TuneStep.WAVE) {
            IconButton(OcIcon.back, ocString(OcStr.tune_back), controller::back)
        }
        // weight(1f) gives the stepper all leftover width, which pushes the optional close button
        // to the end of the row.
        TuneStepper(ui, wide, Modifier.weight(1f))
        // Own close button only when the sheet host shows none and isn't a side sheet.
        if (!LocalSheetCloseButton.current && !LocalSheetSide.current) {
            // The test tag "sheet.close" lets tests find this close button.
            IconButton(
                OcIcon.close,
                ocString(OcStr.tune_close),
                controller::close,
                Modifier.ocTestId("sheet.close"),
            )
        }
    }
}

@Composable
private fun StepBody(ui: TuneUi, controller: TuneController, wide: Boolean) {
    // Only the DUEL step receives the wide flag. WAVE draws nothing here because TuneOneColumn
    // lays out that step itself.
    when (ui.step) {
        TuneStep.COUNTRY -> CountryStep(ui, controller)
        TuneStep.POOL -> PoolStep(ui, controller)
        TuneStep.DUEL -> DuelStep(ui, controller, wide)
        TuneStep.SONGS -> SongsStep(ui, controller)
        TuneStep.WAVE -> Unit // laid out separately in TuneOneColumn
        TuneStep.TOPICS -> TopicsStep(ui, controller)
        TuneStep.MIX -> MixStep(ui)
    }
}

@Composable
private fun TuneOneColumn(ui: TuneUi, controller: TuneController, onRide: (String) -> Unit) {
    // The body Column's weight(1f) takes only the height left after the footer is measured, so the
    // footer stays visible at the bottom while the body scrolls.
    Column(Modifier.fillMaxSize()) {
        // Fresh scroll position per step, so every page opens at its top.
        val scroll = remember(ui.step) { ScrollState(0) }
        // The padding comes after verticalScroll in the modifier chain, so it belongs to the
        // scrolled content rather than framing the viewport. Going back to an earlier step also
        // resets its scroll to the top, because the key changes.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            // The WAVE step stacks the hero, a title and the wave list instead of going through
            // StepBody.
            if (ui.step == TuneStep.WAVE) {
                WaveHero(ui, true)
                Text(ocString(OcStr.tune_wave_title), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
                WaveList(ui, controller)
            } else {
                StepBody(ui, controller, wide = false)
            }
        }
        // The footer is chosen by the same ui.step value as the body, so the body and buttons of a
        // step always appear together.
        Footer(ui, controller, onRide, wide = false)
    }
}

/**
 * Footer: in the wide layout the hint and the buttons share one row;
 * otherwise the hint sits above the button row.
 */
@Composable
private fun FooterLayout(
    wide: Boolean,
    hint: (@Composable () -> Unit)?,
    buttons: @Composable RowScope.() -> Unit,
) {
    // Both layout branches share this modifier: full width, side padding matching the screen, and
    // a small gap above the footer.
    val outerMod = Modifier
        .fillMaxWidth()
        .padding(horizontal = OcDimens.screenPadding)
        .padding(top = OcDimens.smallGap)
    if (wide) {
        // Hint and buttons split the row evenly.
        Row(outerMod, horizontalArrangement = Arrangement.spacedBy(OcDimens.gap), verticalAlignment = Alignment.CenterVertically) {
            // With a null hint, the buttons Row is the only weighted child, so it takes the full
            // width instead of half.
            hint?.let { Box(Modifier.weight(1f)) { it() } }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.Top, content = buttons)
        }
    } else {
        Column(outerMod, verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
            // In the stacked layout a null hint adds nothing, so the button row sits directly
            // under the top padding.
            hint?.invoke()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.Top, content = buttons)
        }
    }
}

@Composable
private fun Footer(ui: TuneUi, controller: TuneController, onRide: (String) -> Unit, wide: Boolean) {
    val hintColor = MaterialTheme.colorScheme.onSurfaceVariant
    when (ui.step) {
        // The WAVE hint switches to the topics wording when the wave is "voices". The CTA label
        // includes waveLabel(ui.wave), the CTA is always enabled, and tests find it by the tag
        // "tune.cta".
        TuneStep.WAVE -> FooterLayout(
            wide,
            hint = { Text(ocString(if (ui.wave == "voices") OcStr.tune_wave_hint_topics else OcStr.tune_wave_hint), color = hintColor, style = MaterialTheme.typography.bodyMedium) },
        ) {
            TuneButton(ocString(OcStr.tune_wave_go, waveLabel(ui.wave)), primary = true, enabled = true, onClick = controller::next, modifier = Modifier.weight(1f).ocTestId("tune.cta"), wave = ui.wave)
        }
        // COUNTRY offers only a skip button, which fills the row through weight(1f).
        TuneStep.COUNTRY -> FooterLayout(wide, hint = null) {
            TuneButton(ocString(OcStr.tune_skip), primary = false, enabled = true, onClick = controller::skip, modifier = Modifier.weight(1f))
        }
        // POOL shows the number of picks as its hint. Next is enabled only when ui.canNext is
        // true, while skip stays enabled.
        TuneStep.POOL -> FooterLayout(wide, hint = { PoolCount(ui.picks.size) }) {
            TuneButton(ocString(OcStr.tune_skip), primary = false, enabled = true, onClick = controller::skip, modifier = Modifier.weight(1f))
            TuneButton(ocString(OcStr.tune_next), primary = true, enabled = ui.canNext, onClick = controller::next, modifier = Modifier.weight(1f), wave = ui.wave)
        }
        TuneStep.DUEL -> FooterLayout(wide, hint = null) {
            TuneButton(ocString(OcStr.tune_duel_skip), primary = false, enabled = true, onClick = controller::skip, modifier = Modifier.weight(1f))
            // For example, with 3 pairs, rounds 0 and 1 show the duel-next label and round 2 gives
            // 3 >= 3, so it shows the plain next label. With no pairs, round 0 already counts as
            // the last round.
            val last = ui.round + 1 >= ui.pairs.size
            TuneButton(ocString(if (last) OcStr.tune_next else OcStr.tune_duel_next), primary = true, enabled = ui.canNext, onClick = controller::next, modifier = Modifier.weight(1f), wave = ui.wave)
        }
        // SONGS is the only two-button step here whose next button is always enabled.
        TuneStep.SONGS -> FooterLayout(wide, hint = null) {
            TuneButton(ocString(OcStr.tune_skip), primary = false, enabled = true, onClick = controller::skip, modifier = Modifier.weight(1f))
            TuneButton(ocString(OcStr.tune_next), primary = true, enabled = true, onClick = controller::next, modifier = Modifier.weight(1f), wave = ui.wave)
        }
        // TOPICS works like POOL, except that the hint counts ui.topics.
        TuneStep.TOPICS -> FooterLayout(wide, hint = { TopicCount(ui.topics.size) }) {
            TuneButton(ocString(OcStr.tune_skip), primary = false, enabled = true, onClick = controller::skip, modifier = Modifier.weight(1f))
            TuneButton(ocString(OcStr.tune_next), primary = true, enabled = ui.canNext, onClick = controller::next, modifier = Modifier.weight(1f), wave = ui.wave)
        }
        // The MixNote hint appears only when the save status is neither IDLE nor SAVING.
        // MixButtons supplies the buttons and receives onRide.
        TuneStep.MIX -> FooterLayout(
            wide,
            hint = if (ui.save != SaveStatus.IDLE && ui.save != SaveStatus.SAVING) ({ MixNote(ui) }) else null,
        ) { MixButtons(ui, controller, onRide) }
    }
}
