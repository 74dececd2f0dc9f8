package com.talsatix.app.transcript

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocReadingMaxWidth
import com.talsatix.app.theme.ocReadingStyle
import com.talsatix.shared.transcript.TranscriptLine
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import com.talsatix.ui.strings.ocTexts

/** One line: optional speaker label, body text, clean search highlight, tap-to-seek. */
@Composable
private fun LineRow(
    line: TranscriptLine,
    speakerShown: Boolean,
    timed: Boolean,
    isCurrent: State<Boolean>,
    query: String,
    activeHit: Boolean,
    onTap: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Reading the State's value here makes this row recompose whenever the current line changes.
    val current = isCurrent.value
    // Read here in composition because the theme cannot be read inside the drawBehind lambda.
    val barColor = colors.primary
    val texts = ocTexts()
    // The whole-line spoken/reported label: the speaker prefix and the line text.
    val label =
        remember(line, texts) {
            // Recomputed only when the line or the localized texts change, so a locale switch
            // rebuilds the label.
            lineDescription(line) { speaker, text ->
                if (speaker == null) text else texts.transcriptLineLabel(speaker, text)
            }
        }
    val playable = hasPlayAction(line, timed)
    // Base stays click-free; the click and the semantic node are added once, in the `node =` chain.
    val base =
        Modifier
            .fillMaxWidth()
            .widthIn(max = ocReadingMaxWidth)
            .background(if (current) colors.surfaceVariant else Color.Transparent)
            .drawBehind {
                // Draws a bar of width OcDimens.cueBar, converted to pixels for the current
                // density, down the row's full height at its start edge.
                if (current) {
                    drawRect(
                        color = barColor,
                        topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
                        size =
                            androidx.compose.ui.geometry
                                .Size(OcDimens.cueBar.toPx(), size.height),
                    )
                }
            }
    // A playable line is one tap target whose semantics carry the play instruction;
    // any other line reports its full label on one merged node.
    val node =
        if (playable) {
            val locale = LocalOcLocale.current
            // A line without a start time shows the clock for zero.
            val playLabel = ocString(OcStr.transcript_play_from, locale.clock(line.startMs ?: 0L))
            base
                .ocClickable(onClick = onTap, label = label, role = Role.Button)
                .semantics {
                    // Returning true reports the accessibility click as handled.
                    onClick { onTap(); true }
                    stateDescription = playLabel
                }
        } else {
            base
                .semantics(mergeDescendants = true) {
                    contentDescription = label
                }
        }
    val hitColor = colors.secondaryContainer
    val activeColor = colors.primaryContainer
    val body =
        remember(line.text, query, activeHit) {
            highlighted(line.text, query, if (activeHit) activeColor else hitColor)
        }
    Column(
        modifier =
            node
                .padding(horizontal = OcDimens.screenPadding, vertical = LinePad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The speaker label is shown only when the caller asks for it.
        if (speakerShown) {
            // A null speaker shows as empty text.
            Text(
                text = line.speaker.orEmpty(),
                style = MaterialTheme.typography.labelLarge,
                color = colors.primary,
            )
        }
        Text(text = body, style = ocReadingStyle, color = colors.onSurface)
    }
}
