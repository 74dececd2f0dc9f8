/*
 * Compose building blocks for the tune journey screens: a pill button, a gradient outline, an
 * avatar, a step progress row and a step-name lookup. The button's primary fill, the outline and
 * the active stepper capsule all draw with waveBrush for a wave, so they share one brand gradient.
 * TuneStepper reads the current step, its index, the step list and the wave from TuneUi. It uses
 * stepName both for capsule labels and for the spoken heading.
 */
package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.talsatix.app.theme.LocalOcColors
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.taste.TuneStep
import com.talsatix.shared.taste.gradientFor
import com.talsatix.shared.taste.initials
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The fully-pill button shape used for the whole tune journey. */
val TunePillShape: RoundedCornerShape = RoundedCornerShape(50)

/**
 * The pill button used for the whole tune journey; size wraps the label. Primary fills with the
 * chosen wave's brand gradient when there is one; others are a quiet container fill.
 */
@Composable
fun TuneButton(text: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, wave: String? = null) {
    val colors = MaterialTheme.colorScheme
    // Disabled is checked first, so a disabled primary button gets the flat surfaceVariant fill,
    // never the wave gradient. Flat fills are two-stop gradients of one colour, so every branch
    // yields a Brush.
    val brush = when {
        !enabled -> Brush.linearGradient(listOf(colors.surfaceVariant, colors.surfaceVariant))
        primary && wave != null -> waveBrush(wave)
        primary -> Brush.linearGradient(listOf(colors.primary, colors.primary))
        else -> Brush.linearGradient(listOf(colors.surfaceContainerHigh, colors.surfaceContainerHigh))
    }
    val textColor = when {
        !enabled -> colors.onSurfaceVariant
        primary -> colors.onPrimary
        else -> colors.onSurface
    }
    // Clip runs before background so the fill takes the pill shape. The caller's modifier comes
    // first, so its size and outer padding apply outside the pill.
    val base = modifier.clip(TunePillShape).background(brush)
    val sized = if (enabled) {
        // Only enabled buttons are clickable; the label and the Button role go to ocClickable.
        base.ocClickable(text, Role.Button, onClick)
    } else {
        // With no click handler, this branch supplies its own semantics: children merge into one
        // node with the label as its description and a disabled flag.
        base
            // Keep the disabled button at the minimum touch size.
            .sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
            .semantics(mergeDescendants = true) { contentDescription = text; disabled() }
    }
    // Padding follows the clip and the background, so it is inner space: the fill runs under the
    // horizontal padding on both sides of the label.
    Box(sized.padding(horizontal = OcDimens.screenPadding), contentAlignment = Alignment.Center) {
        Text(
            text,
            color = textColor,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Outlines with the given wave's brand gradient. */
@Composable
fun Modifier.waveOutline(wave: String, shape: Shape): Modifier =
    border(OcDimens.tuneOutline, waveBrush(wave), shape)

/** Avatar: real photo when there is one, else an initials disc on the hue gradient. */
@Composable
fun TuneAvatar(key: String, name: String, image: String?, size: Dp, modifier: Modifier = Modifier) {
    // A non-null image always wins. Both branches apply size and the circle clip, so photo and
    // disc occupy the same footprint.
    if (image != null) {
        Artwork(image, null, modifier.size(size).clip(CircleShape))
    } else {
        // The disc's colours come from key and its letters from name. gradientFor returns two
        // colour values, which become the gradient's start and end stops.
        val (from, to) = gradientFor(key)
        Box(
            modifier.size(size).clip(CircleShape).background(Brush.linearGradient(listOf(Color(from), Color(to)))),
            contentAlignment = Alignment.Center,
        ) {
            Text(initials(name), color = Color(LocalOcColors.current.text), style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Horizontal progress capsules, one per shown step. */
@Composable
fun TuneStepper(ui: TuneUi, wide: Boolean, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // The spoken total is ui.steps.size, which still counts COUNTRY and SONGS. The capsules leave
    // those two out, so the spoken position can differ from the capsule numbers.
    val spoken = ocString(OcStr.tune_step_of, ui.stepIndex + 1, ui.steps.size, stepName(ui.step))
    // Steps without a capsule of their own light up another one.
    val display = when (ui.step) {
        TuneStep.COUNTRY -> TuneStep.POOL // the country step lights the pool capsule
        TuneStep.SONGS -> TuneStep.DUEL   // the songs step lights the duel capsule
        else -> ui.step
    }
    // COUNTRY and SONGS get no capsule. On compact widths only the current step shows its name;
    // the rest are bare numbers.
    val steps = ui.steps.filterNot { it == TuneStep.COUNTRY || it == TuneStep.SONGS }
    // If display is not among the shown steps, indexOf gives -1 and the first capsule becomes
    // active. Example: shown steps WAVE, POOL, DUEL with the current step SONGS gives display DUEL
    // and idx 2, so capsules 1 and 2 count as done.
    val idx = steps.indexOf(display).coerceAtLeast(0)
    Row(
        modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = spoken; heading() },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        steps.forEachIndexed { i, s ->
            val active = i == idx
            val done = i < idx
            // On compact widths the active capsule gets double weight. With four capsules it takes
            // 2/5 of the row and the others 1/5 each; on wide layouts all four share equally.
            val seg = Modifier
                .weight(if (!wide && active) 2f else 1f)
                .height(OcDimens.tuneStepPill)
                .clip(TunePillShape)
            // Only the active capsule uses the wave gradient, which is why its ink is onPrimary.
            val segMod = if (active) seg.background(waveBrush(ui.wave)) else seg.background(colors.surfaceVariant)
            val inkColor = if (active) colors.onPrimary else colors.onSurfaceVariant
            Row(
                segMod.padding(horizontal = OcDimens.smallGap),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2, Alignment.CenterHorizontally),
            ) {
                // Capsules before the active one swap their number for a check icon.
                if (done) {
                    Icon(ocIcon(OcIcon.check_filled), null, Modifier.size(OcDimens.tuneCapsuleIcon), tint = inkColor)
                } else {
                    // The step number still says where you are.
                    Text((i + 1).toString(), color = inkColor, style = MaterialTheme.typography.labelLarge, maxLines = 1)
                }
                // Wide layouts name every capsule; compact ones name only the active capsule.
                if (active || wide) {
                    Text(
                        stepName(s),
                        color = inkColor,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it covers every TuneStep value. COUNTRY and SONGS map to the
 * choose and title strings, while the other steps map to tune_steps labels.
 */
@Composable
fun stepName(step: TuneStep): String = ocString(
    when (step) {
        TuneStep.COUNTRY -> OcStr.tune_roots_choose
        TuneStep.SONGS -> OcStr.tune_songs_title
        TuneStep.WAVE -> OcStr.tune_steps_wave
        TuneStep.POOL -> OcStr.tune_steps_pool
        TuneStep.DUEL -> OcStr.tune_steps_duel
        TuneStep.TOPICS -> OcStr.tune_steps_topics
        TuneStep.MIX -> OcStr.tune_steps_mix
    },
)
