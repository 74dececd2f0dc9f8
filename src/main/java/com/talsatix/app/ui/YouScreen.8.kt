package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.catalog.StationCatalogRow
import com.talsatix.app.playback.RemoteController
import com.talsatix.app.playback.UpNextCard
import com.talsatix.app.player.PlaybackSettingsCard
import com.talsatix.app.player.RemoteSettingsCard
import com.talsatix.app.player.SkipSettings
import com.talsatix.app.store.LibraryController
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Suppress("LongParameterList")
@Composable
fun YouScreen(
    ui: AuthUi,
    actions: YouActions,
    library: LibraryController,
    onLibrary: () -> Unit,
    modifier: Modifier = Modifier,
    onAccount: () -> Unit,
    onScreen: (String) -> Unit,
    autoCard: @Composable ColumnScope.() -> Unit,
    upNext: AutoUpNextActions,
    skip: SkipSettings,
    remote: RemoteController,
    catalog: StationCatalogController,
    signInStatus: @Composable ColumnScope.() -> Unit,
    texts: (String) -> String,
) {
    val session by ui.session.collectAsState()
    // Only SignedIn counts. Any other session state drops the account sentence from the reset
    // subtitle and hint, and a new session emission recomposes both.
    val isSignedIn = session is SessionState.SignedIn
    val scroll = rememberScrollState()
    // Owned here and passed down, so every reset control reads and writes one flag. remember does
    // not survive configuration changes, so an open reset dialog closes when the activity is
    // recreated.
    val resetOpen = remember { mutableStateOf(false) }
    // Scroll is applied before padding, so the gutter scrolls with the content instead of staying
    // fixed at the edges.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(scroll).padding(OCDimens.gutter),
        verticalArrangement = Arrangement.spacedBy(OCDimens.spacingPerson),
    ) {
        // Call order is the on-screen order. spacedBy puts spacingPerson between each section,
        // including before the trailing spacer.
        UpNextSection(upNext)
        CatalogSection(catalog)
        SoundSection(skip)
        CarSection(remote)
        DangerSection(resetOpen, actions, isSignedIn)
        // Adds spacingLg at the bottom on top of the spacedBy gap.
        Spacer(Modifier.height(OCDimens.spacingLg))
    }
}

@Composable
private fun UpNextSection(
    upNext: AutoUpNextActions,
) {
    YouCard {
        CardTitle(ocString(OcStr.player_up_next))
        UpNextCard(upNext)
    }
}

@Composable
private fun CatalogSection(
    catalog: StationCatalogController,
) {
    YouCard {
        StationCatalogRow(catalog)
    }
}

@Composable
private fun SoundSection(
    skip: SkipSettings,
) {
    YouCard {
        CardTitle(ocString(OcStr.sound_playback_card))
        PlaybackSettingsCard(skip)
    }
}

@Composable
private fun CarSection(
    remote: RemoteController,
) {
    YouCard {
        CardTitle(ocString(OcStr.car_settings_title))
        RemoteSettingsCard(remote)
    }
}

@Suppress("LongParameterList")
@Composable
private fun DangerSection(
    resetOpen: MutableState<Boolean>,
    actions: YouActions,
    isSignedIn: Boolean,
) {
    CardTitle(ocString(OcStr.you_listening))
    ResetTasteRow(resetOpen, actions, isSignedIn)
}

@Suppress("LongParameterList")
@Composable
private fun ResetTasteRow(
    resetOpen: MutableState<Boolean>,
    actions: YouActions,
    isSignedIn: Boolean,
) {
    ListRow(
        title = ocString(OcStr.taste_reset_action),
        subtitle =
            ocString(OcStr.taste_reset_hint) +
                if (isSignedIn) " " + ocString(OcStr.taste_reset_account) else "",
        onClick = { resetOpen.value = true },
    )
    // The dialog exists only while the flag is true, and every exit path sets it back to false.
    if (resetOpen.value) ResetTasteDialog(resetOpen, actions, isSignedIn)
}

/**
 * Back press or a tap outside only closes the dialog. resetTaste is called from the confirm button
 * alone.
 */
@Suppress("LongParameterList")
@Composable
private fun ResetTasteDialog(
    resetOpen: MutableState<Boolean>,
    actions: YouActions,
    isSignedIn: Boolean,
) = AlertDialog(
    onDismissRequest = { resetOpen.value = false },
    title = { Text(text = ocString(OcStr.taste_reset_action)) },
    text = { ResetTasteHint(isSignedIn) },
    confirmButton = { ResetTasteButton(resetOpen, actions) },
    dismissButton = { DismissResetButton(resetOpen) },
)

// Closes the dialog before clearing the taste profile.
@Composable
private fun ResetTasteButton(
    resetOpen: MutableState<Boolean>,
    actions: YouActions,
) = TextButton(onClick = {
    resetOpen.value = false
    actions.resetTaste()
}) { ResetTasteLabel() }

/**
 * Closes the dialog and leaves the taste profile untouched.
 */
@Composable
private fun DismissResetButton(resetOpen: MutableState<Boolean>) =
    TextButton(onClick = { resetOpen.value = false }) { DismissLabel() }

/**
 * Appends the account sentence under the same rule as the row subtitle, so change both together.
 */
@Composable
private fun ResetTasteHint(isSignedIn: Boolean) =
    Text(
        ocString(OcStr.taste_reset_hint) +
            if (isSignedIn) " " + ocString(OcStr.taste_reset_account) else "",
    )
