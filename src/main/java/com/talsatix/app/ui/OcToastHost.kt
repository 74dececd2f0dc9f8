package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

/**
 * Annonce via [say] la note correspondant au résultat d’un ajout à la file, s’il y en a une.
 */
fun sayEnqueueFeedback(say: (OcStr) -> Unit, result: EnqueueResult, where: QueueWhere) {
    // When enqueueNote returns null, say is never called and the result passes without an
    // announcement.
    enqueueNote(result, where)?.let(say)
}

/**
 * Affiche le message éphémère du [OcToasts] en bas de l’écran : s’efface tout seul après
 * [OcToasts.SHOW_MS]. Annonce polie, jamais modale. Sans message, ne produit aucun nœud.
 */
@Composable
fun OcToastHost(toasts: OcToasts, modifier: Modifier = Modifier) {
    // Both are state reads, so any show() recomposes this host and restarts the effect below under
    // the new rank.
    val key = toasts.current
    val at = toasts.token
    // Se relance à chaque nouveau message (identifié par son rang) : efface au bout de SHOW_MS,
    // sauf si un message plus récent a pris la suite (l’effacement ne vise que son propre rang).
    LaunchedEffect(at) {
        // Example: messages shown at 0 ms and 1500 ms; the first timer wakes at 2000 ms with a
        // stale rank and does nothing, the second clears at 3500 ms.
        delay(OcToasts.SHOW_MS)
        toasts.clear(at)
    }
    // The effect above still runs when there is no message; its clear can then only set an already
    // empty message to null.
    key ?: return
    Box(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(bottom = 96.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Capsule d’infobulle tonalElevation=0 : à plat, « inverseSurface » (fond sombre et texte clair
        // par convention Material).
        Surface(
            modifier = Modifier
                .ocTestId("toast")
                .semantics { liveRegion = LiveRegionMode.Polite }
                .widthIn(max = 480.dp),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.inverseSurface,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            tonalElevation = 0.dp,
        ) {
            Text(
                ocString(key),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
