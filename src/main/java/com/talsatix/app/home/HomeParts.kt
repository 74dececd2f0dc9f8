/*
 * Composable helpers for the Home screen: they map wave ids to localized strings, build a spoken
 * label for items that open the site, and draw a plate button, a play circle and a section
 * heading. All three widgets paint with the theme's primary colours and pass a spoken label with
 * Role.Button to ocClickable. The visible text and the spoken label are kept as separate values,
 * so what is shown can differ from what is announced.
 */
package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.openingMark
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

//
// Pezzi riutilizzabili e accessibili della Home.
//

/** Nome localizzato di un'onda; gli id sconosciuti ricadono su Pulse. */
@Composable
fun waveLabel(id: String): String = ocString(
    when (id) {
        "uncharted" -> OcStr.wave_uncharted
        "voices" -> OcStr.wave_voices
        "flow" -> OcStr.wave_flow
        "hype" -> OcStr.wave_hype
        "roots" -> OcStr.wave_roots
        "passport" -> OcStr.wave_passport
        else -> OcStr.wave_pulse
    }
)

/** Promessa localizzata di un'onda; gli id sconosciuti ricadono su Pulse. */
@Composable
fun wavePromise(id: String): String = ocString(
    when (id) {
        "uncharted" -> OcStr.wave_promise_uncharted
        "voices" -> OcStr.wave_promise_voices
        "flow" -> OcStr.wave_promise_flow
        "hype" -> OcStr.wave_promise_hype
        "roots" -> OcStr.wave_promise_roots
        "passport" -> OcStr.wave_promise_passport
        else -> OcStr.wave_promise_pulse
    }
)

/** Etichetta accessibile di un elemento che apre il sito: il testo base
 *  seguito dall'avviso di apertura. */
@Composable
fun siteLabel(base: String): String =
    "$base. " + ocString(OcStr.home_opens_site)

/** Bottone a piastra: testo centrato su fondo primario, con etichetta accessibile. */
@Composable
internal fun PlateButton(
    text: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first. Clip comes before background, so the primary fill is cut
    // to the rounded corners. Padding comes last and only sets horizontal space inside the plate,
    // so the caller sets the height.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(MaterialTheme.colorScheme.primary)
            .ocClickable(label, Role.Button, onClick)
            .padding(horizontal = OcDimens.screenPadding),
        contentAlignment = Alignment.Center,
    ) {
        // onPrimary keeps the text readable on the primary fill. The visible text can differ from
        // the label passed to ocClickable.
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

/** Cerchio play, con marchio d'apertura e test id facoltativi. */
@Composable
internal fun PlayCircle(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    markSlug: String? = null,
    testId: String? = null,
) {
    // A null testId adds an empty Modifier. The size is fixed at minTouch on both sides.
    // openingMark sits before clip, so whatever it draws is not cut by the circle. The spoken
    // label is built from home_play_item with the title inserted.
    Box(
        modifier = modifier
            .then(if (testId != null) Modifier.ocTestId(testId) else Modifier)
            .size(OcDimens.minTouch)
            .openingMark(markSlug, circle = true)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary)
            .ocClickable(ocString(OcStr.home_play_item, title), Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The Box centres the icon, which is sized by OcDimens.icon inside the minTouch circle.
        Icon(
            painter = ocIcon(OcIcon.play),
            contentDescription = null, // il nome dell'item sul cerchio basta
            modifier = Modifier.size(OcDimens.icon),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

/** Intestazione di sezione readable, accessibile. */
@Composable
internal fun SectionHeading(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    action: HeadingAction? = null,
) {
    // The heading fills the width and uses the same screenPadding as PlateButton.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the action. This keeps the
        // action at the end edge, and a long title wraps instead of pushing the action out.
        Column(modifier = Modifier.weight(1f)) {
            // Only the title is marked as a heading for screen readers; the subtitle stays plain
            // text.
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.semantics { heading() },
            )
            // A null subtitle adds nothing, but an empty string still adds an empty Text.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Without an action the row holds only the text column.
        if (action != null) {
            // The start gap comes before ocClickable, so the gap lies outside whatever ocClickable
            // adds. The test id is attached only when action.testId is non-null.
            Box(
                modifier = Modifier
                    .padding(start = OcDimens.gap)
                    .ocClickable(action.label, Role.Button, action.onClick)
                    .let { if (action.testId != null) it.ocTestId(action.testId) else it },
                contentAlignment = Alignment.Center,
            ) {
                // action.text is what is shown, while action.label is what ocClickable receives.
                Text(
                    text = action.text,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
