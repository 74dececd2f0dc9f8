package com.talsatix.app.tune

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
internal fun MixNote(ui: TuneUi) {
	// Nothing is shown until the mix has been saved or has failed to save
	val key = when (ui.save) {
		SaveStatus.DEVICE -> OcStr.tune_mix_note_device
		SaveStatus.ACCOUNT -> OcStr.tune_mix_note_account
		SaveStatus.FAILED -> OcStr.tune_mix_failed
		else -> return
	}
	Text(
		text = ocString(key),
		modifier = Modifier.semantics { mixNoteSemantics() },
		color = if (ui.save == SaveStatus.FAILED) {
			MaterialTheme.colorScheme.error
		} else {
			MaterialTheme.colorScheme.onBackground
		},
		style = MaterialTheme.typography.bodyLarge,
	)
}

@Composable
internal fun RowScope.MixButtons(
	ui: TuneUi,
	controller: com.talsatix.app.tune.TuneController,
	onRide: (String) -> Unit,
) {
	// The same states MixNote shows a note for, so the save button is hidden exactly when the note
	// appears. A failed save hides it too.
	val saved = ui.save == SaveStatus.DEVICE || ui.save == SaveStatus.ACCOUNT ||
		ui.save == SaveStatus.FAILED
	if (!saved) {
		// Stays in place but is disabled while saving, so a second tap cannot start another save.
		TuneButton(
			label = ocString(
				if (ui.save == SaveStatus.SAVING) OcStr.tune_mix_saving else OcStr.tune_mix_save,
			),
			primary = false,
			enabled = ui.save != SaveStatus.SAVING,
			onClick = controller::save,
			modifier = Modifier.weight(1f),
		)
	}
	// Shares the row equally with the save button, or fills it alone once that is hidden.
	TuneButton(
		label = ocString(OcStr.tune_mix_ride),
		primary = true,
		enabled = true,
		onClick = { controller.ride(onRide) },
		modifier = Modifier.weight(1f),
		wave = ui.wave,
	)
}
