// The Create screen: the station-submission form over [CreateController] — the draft's fields in
// four cards, a country picker, the banner of a failed send, send and discard, and the thanks page.
package com.talsatix.app.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardRow
import com.talsatix.app.ui.ListCard
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.OcTextField
import com.talsatix.app.ui.SectionLabel
import com.talsatix.shared.create.FieldProblem
import com.talsatix.shared.create.SubmitField
import com.talsatix.shared.create.submitLimit
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.ocCountryName
import com.talsatix.ui.platform.ocDefaultLocaleTag
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString
import com.talsatix.ui.icons.OcIcon
import java.util.Locale
import kotlin.math.ceil

/**
 * The Create form. Opens the controller's draft on entry (prefilled with [signedInName] when the
 * draft has no submitter), saves it on leaving, and closes through [onClose] from the thanks page
 * or after a discard.
 */
@Composable
fun CreateScreen(
    controller: CreateController,
    signedInName: String?,
    reachability: Reachability,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the controller, so open runs once per controller instance and again only if a
    // different controller is passed; it runs after the first composition, so the spinner below
    // shows until the controller reports ready.
    LaunchedEffect(controller) { controller.open(signedInName) }
    // Whatever was typed since the last delayed save is written when the screen goes.
    DisposableEffect(controller) { onDispose { controller.persistNow() } }

    // The root shows exactly one of three things: the spinner while the controller is not ready,
    // the thanks page once the phase is Sent, and the form for every other phase, Sending
    // included.
    Box(modifier.fillMaxSize().ocTestId("create.root")) {
        when {
            !controller.ready -> CircularProgressIndicator(
                Modifier.align(Alignment.Center).ocTestId("create.loading"),
            )
            else -> when (val phase = controller.phase) {
                is CreatePhase.Sent -> SentPage(onDone = onClose, onAnother = controller::reset)
                else -> Form(
                    controller = controller,
                    sending = phase == CreatePhase.Sending,
                    online = reachability != Reachability.DOWN,
                    onClose = onClose,
                )
            }
        }
    }
}

/**
 * The form for every phase but Sent. While sending, every field, the country row and discard are
 * disabled, and send is enabled only when not sending, online and the controller reports the draft
 * valid.
 */
@Composable
private fun Form(controller: CreateController, sending: Boolean, online: Boolean, onClose: () -> Unit) {
    // Screen-local flags for the two sheets. They are plain remembered state, not saved, so both
    // sheets reset to closed whenever Form leaves composition.
    var picking by remember { mutableStateOf(false) }
    var discarding by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        Text(
            ocString(OcStr.create_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(ocString(OcStr.create_intro), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(ocString(OcStr.create_required_note), color = MaterialTheme.colorScheme.onSurfaceVariant)

        // The banner is only drawn while the controller holds one; the polite live region lets
        // screen readers announce it when it appears or changes without cutting off what they are
        // reading.
        controller.banner?.let { banner ->
            Text(
                bannerText(banner),
                modifier = Modifier.ocTestId("create.banner").semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.error,
            )
        }

        // Four cards group the thirteen fields; the country sits in the second card as a picker
        // row between the text fields.
        SectionLabel(ocString(OcStr.create_card_station), first = true)
        ListCard {
            Fields(controller, sending, SubmitField.NAME, SubmitField.STREAM, SubmitField.WEBSITE, SubmitField.FREQUENCY)
        }
        SectionLabel(ocString(OcStr.create_card_where))
        ListCard {
            // The country is picked, never typed: the picker sets the code and its name together.
            val country = controller.draft.countryName
            // The label is reused both as the row's title and in its spoken text.
            val label = ocString(OcStr.create_country)
            val shown = country.ifBlank { ocString(OcStr.create_country_pick) }
            // The second argument joins the label and the shown value, so a label of "Country" and
            // a picked "France" read as "Country. France"; tapping only sets picking, which opens
            // the sheet below.
            CardRow(
                false, "$label. $shown", label, null, OcIcon.chevron, OcDimens.icon,
                { picking = true }, shown, testTag = "create.country", enabled = !sending,
            )
            // The country has no text field of its own, so its error is drawn here under the row,
            // through the same errorText mapping the typed fields use.
            controller.errorFor(SubmitField.COUNTRY)?.let { ErrorLine(errorText(SubmitField.COUNTRY, it)) }
            Fields(controller, sending, SubmitField.REGION, SubmitField.CITY)
        }
        SectionLabel(ocString(OcStr.create_card_about))
        ListCard {
            Fields(controller, sending, SubmitField.GENRE, SubmitField.LANGUAGE, SubmitField.DESCRIPTION)
        }
        SectionLabel(ocString(OcStr.create_card_you))
        ListCard {
            Fields(controller, sending, SubmitField.SUBMITTER_NAME, SubmitField.SUBMITTER_EMAIL, SubmitField.NOTES)
        }

        // One reason at most, offline first, so a disabled send always says why.
        val reason = when {
            // While sending no reason shows, since the send button's own text already says a send
            // is under way.
            sending -> null
            // Order matters: offline with a required field missing shows the offline reason;
            // online with a missing field shows the missing reason even if other fields are also
            // invalid; only a draft with nothing missing but still invalid gets the fix reason.
            !online -> OcStr.create_reason_offline
            controller.missing != null -> OcStr.create_reason_missing
            !controller.valid -> OcStr.create_reason_fix
            else -> null
        }
        reason?.let {
            Text(ocString(it), Modifier.ocTestId("create.reason"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Discard does not act at once: it only opens the confirmation sheet; send calls submit
        // directly.
        Row(horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
            TextButton(
                onClick = { discarding = true },
                enabled = !sending,
                modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("create.discard"),
            ) { Text(ocString(OcStr.create_discard)) }
            // The button's label switches to the sending text during a send, while it stays
            // disabled.
            Button(
                onClick = controller::submit,
                enabled = !sending && online && controller.valid,
                modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("create.submit"),
            ) { Text(ocString(if (sending) OcStr.create_sending else OcStr.create_submit)) }
        }
    }

    // Picking closes the sheet before the choice goes to the controller; dismissing without a pick
    // still marks the country touched, as leaving a text field does.
    if (picking) {
        CountrySheet(
            onPick = { code, name -> picking = false; controller.chooseCountry(code, name) },
            onDismiss = { picking = false; controller.touch(SubmitField.COUNTRY) },
        )
    }
    if (discarding) {
        OcBottomSheet(onDismissRequest = { discarding = false }, title = ocString(OcStr.create_discard_title)) {
            Text(ocString(OcStr.create_discard_body), Modifier.padding(horizontal = OcDimens.screenPadding))
            // Confirming closes the sheet, discards the draft, then leaves the screen through
            // onClose, in that order.
            TextButton(
                onClick = { discarding = false; controller.discard(); onClose() },
                modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch).ocTestId("create.discard.yes"),
            ) { Text(ocString(OcStr.create_discard), color = MaterialTheme.colorScheme.error) }
            // Keep editing only closes the sheet; the draft is not touched.
            TextButton(
                onClick = { discarding = false },
                modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
            ) { Text(ocString(OcStr.create_keep_editing)) }
        }
    }
}

/** One text field per [fields], each with its label, hint, counter and shown error. */
@Composable
private fun Fields(controller: CreateController, sending: Boolean, vararg fields: SubmitField) {
    // Each field reads its value and error from the controller on every composition, so edits show
    // as soon as the controller's state changes; the counter pairs the current length with
    // submitLimit, e.g. 12 typed characters against a limit of 100 pass "12" and "100".
    fields.forEach { field ->
        val value = controller.draft.value(field)
        val error = controller.errorFor(field)
        OcTextField(
            value = value,
            onValueChange = { controller.edit(field, it) },
            label = ocString(labelOf(field)),
            testId = "create.field.${field.wire}",
            placeholder = hintOf(field)?.let { ocString(it) },
            error = error?.let { errorText(field, it) },
            counter = ocString(OcStr.create_counter, value.length.toString(), submitLimit(field).toString()),
            keyboardType = when (field) {
                // Stream and website get a URL keyboard, the submitter's email an email keyboard,
                // and the rest plain text.
                SubmitField.STREAM, SubmitField.WEBSITE -> KeyboardType.Uri
                SubmitField.SUBMITTER_EMAIL -> KeyboardType.Email
                else -> KeyboardType.Text
            },
            capitalization = when (field) {
                // Only description and notes take sentence capitalization, and they are also the
                // only fields that are not single-line.
                SubmitField.DESCRIPTION, SubmitField.NOTES -> KeyboardCapitalization.Sentences
                SubmitField.NAME, SubmitField.SUBMITTER_NAME -> KeyboardCapitalization.Words
                else -> KeyboardCapitalization.None
            },
            singleLine = field != SubmitField.DESCRIPTION && field != SubmitField.NOTES,
            onFocusLost = { controller.touch(field) },
            enabled = !sending,
        )
    }
}

/**
 * One error message in small type and the error colour, padded by the screen padding; used for the
 * country, whose row has no built-in error slot.
 */
@Composable
private fun ErrorLine(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Every country the device knows, by its name in the device language, sorted by that name. */
@Composable
private fun CountrySheet(onPick: (String, String) -> Unit, onDismiss: () -> Unit) {
    // The list is rebuilt only when the device locale tag changes, so recompositions reuse it.
    val tag = ocDefaultLocaleTag()
    val countries = remember(tag) {
        // Every ISO country code is paired with its name in that locale and sorted by plain string
        // order of the name; a pick hands both code and name back together.
        Locale.getISOCountries().map { it to ocCountryName(tag, it) }.sortedBy { it.second }
    }
    OcBottomSheet(onDismissRequest = onDismiss, skipPartiallyExpanded = true, title = ocString(OcStr.create_country_title)) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            countries.forEach { (code, name) ->
                CardRow(false, name, name, null, null, OcDimens.icon, { onPick(code, name) })
            }
        }
    }
}

/**
 * The thanks page: Done leaves through onDone, while add another calls the given reset and stays
 * on the screen.
 */
@Composable
private fun SentPage(onDone: () -> Unit, onAnother: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(OcDimens.screenPadding).ocTestId("create.sent"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            ocString(OcStr.create_success_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(ocString(OcStr.create_success_body), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onDone, modifier = Modifier.heightIn(min = OcDimens.minTouch)) {
            Text(ocString(OcStr.create_done))
        }
        TextButton(onClick = onAnother, modifier = Modifier.heightIn(min = OcDimens.minTouch).ocTestId("create.another")) {
            Text(ocString(OcStr.create_add_another))
        }
    }
}

/**
 * Maps each banner kind to its text; only Limited carries data that changes the message.
 */
@Composable
private fun bannerText(banner: CreateBanner): String = when (banner) {
    CreateBanner.Paused -> ocString(OcStr.create_paused)
    // A wait is shown in whole hours, rounded up; without one the plain failure text shows.
    is CreateBanner.Limited -> banner.seconds?.let {
        // Seconds become whole hours rounded up, at least one: 5400 s gives 1.5 and so 2 hours, 10
        // s gives 1, and 0 s gives 0, raised to 1.
        val hours = ceil(it / 3600.0).toInt().coerceAtLeast(1)
        ocPlural(OcPlural.create_limited_hours, hours, hours)
    } ?: ocString(OcStr.create_failed)
    CreateBanner.Offline -> ocString(OcStr.create_offline)
    CreateBanner.Rejected -> ocString(OcStr.create_rejected)
}

/**
 * Duplicate and Server ignore the field; local problems pick a message by problem and, for
 * required and invalid, also by field.
 */
@Composable
private fun errorText(field: SubmitField, error: ShownError): String = when (error) {
    ShownError.Duplicate -> ocString(OcStr.create_err_duplicate)
    ShownError.Server -> ocString(OcStr.create_rejected)
    is ShownError.Local -> ocString(
        when (error.problem) {
            // Stream, country and email have their own required messages; every other required
            // field shares the name message.
            FieldProblem.REQUIRED -> when (field) {
                SubmitField.STREAM -> OcStr.create_err_stream_required
                SubmitField.COUNTRY -> OcStr.create_err_country_required
                SubmitField.SUBMITTER_EMAIL -> OcStr.create_err_email_required
                else -> OcStr.create_err_name
            }
            // Stream and email have their own invalid messages; any other invalid field shares the
            // website message.
            FieldProblem.INVALID -> when (field) {
                SubmitField.STREAM -> OcStr.create_err_stream_invalid
                SubmitField.SUBMITTER_EMAIL -> OcStr.create_err_email_invalid
                else -> OcStr.create_err_website
            }
            // Unknown and too long have one message each, whatever the field.
            FieldProblem.UNKNOWN -> OcStr.create_err_country_unknown
            FieldProblem.TOO_LONG -> OcStr.create_err_too_long
        },
    )
}

/**
 * A when expression without else must cover every SubmitField, so a new field fails to compile
 * until it gets a label here.
 */
private fun labelOf(field: SubmitField): OcStr = when (field) {
    SubmitField.NAME -> OcStr.create_name
    SubmitField.STREAM -> OcStr.create_stream_url
    SubmitField.WEBSITE -> OcStr.create_website
    SubmitField.COUNTRY -> OcStr.create_country
    SubmitField.REGION -> OcStr.create_region
    SubmitField.CITY -> OcStr.create_city
    SubmitField.FREQUENCY -> OcStr.create_frequency
    SubmitField.GENRE -> OcStr.create_genre
    SubmitField.LANGUAGE -> OcStr.create_language
    SubmitField.DESCRIPTION -> OcStr.create_description
    SubmitField.NOTES -> OcStr.create_notes
    SubmitField.SUBMITTER_NAME -> OcStr.create_your_name
    SubmitField.SUBMITTER_EMAIL -> OcStr.create_email
}

/**
 * The else branch means country, region and city get no placeholder, and a new field silently gets
 * none either.
 */
private fun hintOf(field: SubmitField): OcStr? = when (field) {
    SubmitField.NAME -> OcStr.create_hint_name
    SubmitField.STREAM -> OcStr.create_hint_stream
    SubmitField.WEBSITE -> OcStr.create_hint_website
    SubmitField.FREQUENCY -> OcStr.create_hint_frequency
    SubmitField.GENRE -> OcStr.create_hint_genre
    SubmitField.LANGUAGE -> OcStr.create_hint_language
    SubmitField.DESCRIPTION -> OcStr.create_hint_description
    SubmitField.SUBMITTER_NAME -> OcStr.create_hint_your_name
    SubmitField.SUBMITTER_EMAIL -> OcStr.create_hint_email
    SubmitField.NOTES -> OcStr.create_hint_notes
    else -> null
}
