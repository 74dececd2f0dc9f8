package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.ui.platform.ocCountryName
import com.talsatix.ui.platform.ocDefaultLocaleTag
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun Title(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)

@Composable
private fun Body(text: String, modifier: Modifier = Modifier) =
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
        modifier = modifier,
    )

/**
 * Localized display name of an ISO country code, for the default locale.
 */
private fun countryName(code: String): String =
    ocCountryName(ocDefaultLocaleTag(), code)

/**
 * Country selection step: lists the available countries by localized name;
 * picking one hands it to `chooseCountry`.
 */
@Composable
fun CountryStep(ui: TuneUi, controller: TuneController) {
    Title(ocString(OcStr.tune_roots_heading))
    // The loading text shows only while nothing is listed yet. If countries are already present,
    // they stay visible even while the deck status is still loading.
    if (ui.deckStatus == DeckStatus.LOADING && ui.countries.isEmpty()) {
        // A polite live region lets screen readers announce the loading text without interrupting.
        Body(ocString(OcStr.tune_loading), Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        // Return early so neither the requirement text nor an empty list is shown during the first
        // load.
        return
    }
    // Country is required: there is no option to skip this step.
    Body(ocString(OcStr.tune_roots_needs))
    // Localized names, sorted by the localized label so the order matches what the
    // user sees.
    val named = ui.countries.map { code -> code to countryName(code) }.sortedBy { it.second }
    // remember is keyed on controller and code, so each row keeps the same click lambda across
    // recompositions until one of them changes.
    named.forEach { (code, name) ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .ocClickable(name, Role.Button, onClick = remember(controller, code) { { controller.chooseCountry(code) } })
                .padding(horizontal = OcDimens.screenPadding),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        }
    }
}
