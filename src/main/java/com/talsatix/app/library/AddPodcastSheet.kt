/*
 * Shows a bottom sheet for adding a podcast, either by typing a feed URL or by importing an OPML
 * file, and sends both through a PersonalFeedsController. The sheet reads back the controller's
 * ui.busy flag and ui.outcome. It clears any earlier outcome when it opens, then watches each new
 * outcome, and a fresh follow is also filed into the library through LibraryController.toggle.
 * outcomeText turns the current outcome into a single status line, with errorKey picking a message
 * for each PersonalFeedError. OpmlChooseButton connects a file picker supplied through
 * LocalLibrarySlots to controller.importOpml.
 */
package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.LocalLibraryController
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.OcTextField
import com.talsatix.app.ui.TextTabs
import com.talsatix.shared.sources.PersonalFeedError
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.SeenRecord
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The "add a podcast" sheet: RSS URL or an OPML import. */
@Composable
fun AddPodcastSheet(controller: PersonalFeedsController, onDismiss: () -> Unit) {
    val ui = controller.ui
    // The tab is kept as the enum's name string so rememberSaveable can store it across
    // recreation; the next line turns it back into an AddTab.
    var tab by rememberSaveable { mutableStateOf(AddTab.RSS.name) }
    // valueOf throws on an unknown name, but only AddTab names are ever stored here, by the
    // initial value and by onSelected.
    val addTab = AddTab.valueOf(tab)
    var url by rememberSaveable { mutableStateOf("") }
    val library = LocalLibraryController.current
    // One snapshot of the outcome serves both as the effect key below and as the input to the
    // status line, so the two always agree.
    val outcome = ui.outcome
    val title = ocString(OcStr.personal_add_title)

    // Reset the add state on open; if a fresh follow lands, save it as a show
    // into the Following list.
    LaunchedEffect(Unit) { controller.clearOutcome() }
    // Keyed on the outcome, so it reruns whenever the controller publishes an outcome that differs
    // by equality. A follow marked already is not written again, and when no LibraryController is
    // provided the follow is not filed.
    LaunchedEffect(outcome) {
        // An outcome filed by an earlier opening of the sheet is not filed again.
        if (outcome == null || outcome === controller.filed) return@LaunchedEffect
        controller.filed = outcome
        if (outcome is PersonalOutcome.Following && !outcome.already) {
            library?.followShow(outcome)
        }
        // The catalogue shows an OPML import followed are filed the same way.
        if (outcome is PersonalOutcome.Imported) {
            outcome.summary.shows.forEach { library?.followShow(PersonalOutcome.Following(it.id, it.slug, it.title, false)) }
        }
    }

    OcBottomSheet(onDismissRequest = onDismiss, title = title) {
        Column(
            modifier =
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = OcDimens.screenPadding)
                    .padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )

            // The titles and test tags must stay in AddTab's declaration order, because
            // selectedIndex uses the ordinal and onSelected indexes AddTab.entries.
            TextTabs(
                labels = listOf(ocString(OcStr.personal_tab_rss), ocString(OcStr.personal_tab_opml)),
                selected = addTab.ordinal,
                group = title,
                testIds = listOf("addpodcast.tab.rss", "addpodcast.tab.opml"),
                onPick = { tab = AddTab.entries[it].name },
            )

            // Switching to the OPML tab removes the URL field from composition, but url stays in
            // saveable state, so the typed text comes back on return.
            if (addTab == AddTab.RSS) {
                // The keyboard action repeats the blank check because it does not go through the
                // submit button's enabled rule; the whole field is disabled while the controller
                // is busy.
                OcTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = ocString(OcStr.personal_url_label),
                    testId = "addpodcast.url",
                    placeholder = ocString(OcStr.personal_url_hint),
                    keyboardType = KeyboardType.Uri,
                    singleLine = true,
                    onDone = { if (url.isNotBlank()) controller.add(url) },
                    enabled = !ui.busy,
                )
                Text(
                    text = ocString(OcStr.personal_url_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Disabled for a blank URL or while busy, and its label switches to the working
                // text during an add.
                Button(
                    onClick = { controller.add(url) },
                    enabled = url.isNotBlank() && !ui.busy,
                    modifier = Modifier.fillMaxWidth().sizeIn(minHeight = OcDimens.minTouch).ocTestId("addpodcast.submit"),
                ) { Text(ocString(if (ui.busy) OcStr.personal_working else OcStr.personal_submit)) }
            } else {
                Text(
                    text = ocString(OcStr.personal_opml_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OpmlChooseButton(controller, modifier = Modifier.fillMaxWidth().ocTestId("addpodcast.choose"))
            }

            // No line is drawn when outcomeText returns null. Failed outcomes take the error
            // color, and every other outcome uses the normal text color.
            outcomeText(outcome, ui.busy)?.let { text ->
                val isError = outcome is PersonalOutcome.Failed
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.ocTestId("addpodcast.result"),
                )
            }
        }
    }
}

/**
 * The picker callback is remembered per controller, so rememberOpmlPicker receives the same lambda
 * across recompositions. A null byte array from the picker is ignored and starts no import.
 */
@Composable
fun OpmlChooseButton(
    controller: PersonalFeedsController,
    modifier: Modifier = Modifier,
    label: String = ocString(OcStr.personal_opml_choose),
) {
    // The OPML file picker comes from the library slots and hands back the
    // file's bytes. A null picker leaves the button disabled.
    val onPicked = remember(controller) { { bytes: ByteArray? -> if (bytes != null) controller.importOpml(bytes) } }
    val openPicker = LocalLibrarySlots.current.rememberOpmlPicker(onPicked)
    // The button is also disabled while controller.ui.busy is set, the same flag that disables the
    // URL field and the submit button.
    OutlinedButton(
        onClick = { openPicker?.invoke() },
        enabled = openPicker != null && !controller.ui.busy,
        modifier = modifier.sizeIn(minHeight = OcDimens.minTouch),
    ) { Text(label) }
}

/** The result line for a settled add, or "Working…" / null while idle. */
@Composable
fun outcomeText(
    outcome: PersonalOutcome?,
    busy: Boolean = false,
): String? =
    when (outcome) {
        // With no outcome, the working text appears only while busy; when idle there is no status
        // line at all.
        null -> if (busy) ocString(OcStr.personal_working) else null
        is PersonalOutcome.Following ->
            if (outcome.already) ocString(OcStr.personal_already_have) else ocString(OcStr.personal_added_show, outcome.title)
        is PersonalOutcome.PrivateAdded ->
            ocString(if (outcome.already) OcStr.personal_already_have else OcStr.personal_added_private)
        is PersonalOutcome.Imported -> {
            // The fourth count merges skipped entries and duplicates: for example, 2 skipped
            // entries plus 3 duplicates is shown as 5.
            val s = outcome.summary
            // All counts are passed as strings, in the order followed, added private, already
            // followed, then skipped plus duplicates.
            ocString(OcStr.personal_opml_summary, s.followed.toString(), s.addedPrivate.toString(), s.alreadyFollowed.toString(), (s.skipped.size + s.duplicates).toString())
        }
        is PersonalOutcome.Failed -> ocString(errorKey(outcome.error))
    }

/**
 * An exhaustive expression over the enum, so adding a PersonalFeedError constant without a branch
 * here fails to compile.
 */
private fun errorKey(e: PersonalFeedError): OcStr =
    when (e) {
        PersonalFeedError.INVALID_FEED_URL -> OcStr.personal_error_invalid_feed_url
        PersonalFeedError.FEED_URL_CREDENTIALS -> OcStr.personal_error_credentials
        PersonalFeedError.PERSONAL_FEED_LIMIT -> OcStr.personal_error_limit
        PersonalFeedError.FEED_UNREACHABLE -> OcStr.personal_error_unreachable
        PersonalFeedError.FEED_BLOCKED -> OcStr.personal_error_blocked
        PersonalFeedError.FEED_INVALID -> OcStr.personal_error_invalid
        PersonalFeedError.FEED_EMPTY -> OcStr.personal_error_empty
        PersonalFeedError.RATE_LIMITED -> OcStr.personal_error_rate
        PersonalFeedError.UNAVAILABLE -> OcStr.personal_error_unavailable
        PersonalFeedError.INVALID_OPML -> OcStr.personal_error_invalid_opml
        PersonalFeedError.OPML_TOO_LARGE -> OcStr.personal_error_too_large
        PersonalFeedError.NETWORK -> OcStr.personal_error_network
        PersonalFeedError.SIGNED_OUT -> OcStr.personal_error_signed_out
        // NOT_FOUND and SERVER share the same server error message.
        PersonalFeedError.NOT_FOUND, PersonalFeedError.SERVER -> OcStr.personal_error_server
    }

/** File a followed show into the library's Following list as a show record. */
private fun LibraryController.followShow(o: PersonalOutcome.Following) {
    // Builds a SHOW record from the outcome's id and title, with the other slots null and an empty
    // JSON object string, then passes the outcome's slug and true to toggle.
    toggle(
        LibraryList.SUBSCRIPTION,
        SeenRecord(RecordKind.SHOW, o.id, null, o.title, null, "{}"),
        o.slug,
        true,
    )
}
