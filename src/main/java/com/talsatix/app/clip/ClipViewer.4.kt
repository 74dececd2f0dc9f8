package com.talsatix.app.clip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.clipQuoteStyle
import com.talsatix.app.theme.clipTitleStyle
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.clip.fitQuoteSp
import com.talsatix.shared.clip.quoteStartSp
import androidx.compose.ui.text.TextMeasurer

/** Lays out the clip artwork, the quote or title, and the speaker. */
@Composable
private fun Stage(d: StageData, maxWidth: Dp, maxHeight: Dp) {
    val c = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val sidePad = OcDimens.screenPadding + OcDimens.gap
    val betweenTileAndText = OcDimens.screenPadding + OcDimens.smallGap
    // Art takes 30% of the height, capped at clipStageArt; the floor is applied last, so
    // clipStageArtMin wins.
    val artSize =
        minOf(OcDimens.clipStageArt, maxHeight * 0.30f).coerceAtLeast(OcDimens.clipStageArtMin)
    val speakerStyle = MaterialTheme.typography.bodyMedium
    val speakerHeight =
        if (d.speaker != null) with(density) { speakerStyle.lineHeight.toDp() } + OcDimens.smallGap
        else 0.dp
    // Floored at zero so a short screen yields an empty text box rather than a negative height.
    val textAreaHeight =
        (maxHeight - artSize - betweenTileAndText - speakerHeight - OcDimens.smallGap)
            .coerceAtLeast(0.dp)

    val widthPx = with(density) { (maxWidth - sidePad * 2).roundToPx() }
    val heightPx = with(density) { textAreaHeight.roundToPx() }
    val hasQuote = d.quote != null
    // The quote marks are added before measuring so the fit includes them.
    val displayText = if (hasQuote) "“${d.quote}”" else d.title
    val fittedSp =
        remember(displayText, widthPx, heightPx, density.density, density.fontScale) {
            // A title is not fitted; its style takes no size, so this 0 goes unused.
            if (!hasQuote) 0
            else fitQuoteSp(
                quoteStartSp(d.quote!!.length),
                15,
            ) { sp -> stageMeasure(measurer, displayText, widthPx, heightPx, sp) }
        }
    val style =
        if (hasQuote) clipQuoteStyle(fittedSp) else clipTitleStyle()
    // Line cap from the box height, at least 1; for example, 300 px over a 58 px line gives 5
    // lines.
    val maxLines =
        ((heightPx / with(density) { style.lineHeight.toPx() }).toInt()).coerceAtLeast(1)

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = sidePad),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Tile(d.artwork, artSize, OcDimens.clipArtCorner)
        Spacer(Modifier.height(betweenTileAndText))
        if (displayText.isNotBlank()) {
            Text(
                text = displayText,
                style = style,
                color = c.onBackground,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.ocTestId("clips.quote").semantics { stageSemantics(this) },
            )
        }
        if (d.speaker != null) {
            Spacer(Modifier.height(OcDimens.smallGap))
            Text(
                d.speaker,
                style = speakerStyle,
                color = c.onSurfaceVariant,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** True when [text], laid out in the stage's box at [sp], fits its width and height. */
private fun stageMeasure(
    measurer: TextMeasurer,
    text: String,
    widthPx: Int,
    heightPx: Int,
    sp: Int,
): Boolean {
    val r = measurer.measure(
        text = text,
        style = TextStyle(fontSize = sp.sp, lineHeight = (sp * 1.45f).sp),
        constraints = Constraints(maxWidth = widthPx.coerceAtLeast(0)),
        softWrap = true,
        maxLines = Int.MAX_VALUE,
    )
    // Both checks are needed: the height must fit the box, and hasVisualOverflow catches text that
    // still overflows, such as a word too long for the width.
    return r.size.height <= heightPx && !r.hasVisualOverflow
}
