package com.talsatix.app.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId

/**
 * Linha de estado centrada; usa a cor de erro quando [error] é verdadeiro.
 */
@Composable
private fun StatusLine(text: String, testId: String, error: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .padding(top = OcDimens.smallGap)
            .ocTestId(testId)
            .semantics {
                // A polite live region makes screen readers announce changes to this text once
                // current speech ends, so status updates are heard without moving focus.
                liveRegion = LiveRegionMode.Polite
            },
        style = MaterialTheme.typography.bodyMedium,
        color = if (error) {
            // Error states take the theme's error colour; all other states use the muted variant.
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        textAlign = TextAlign.Center,
    )
}

/**
 * Spinner centrado durante o carregamento.
 */
@Composable
private fun LoadingCard() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = OcDimens.gap * 2)
            .ocTestId("account.loading"),
        contentAlignment = Alignment.Center,
    ) {
        // With no progress value passed, the indicator spins indefinitely; its size is capped to
        // the icon dimension inside the full-width box.
        CircularProgressIndicator(modifier = Modifier.size(OcDimens.icon))
    }
}
