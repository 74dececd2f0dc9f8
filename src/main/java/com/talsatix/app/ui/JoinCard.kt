/*
 * Builds the sign-in invitation for signed-out users, either as a full empty-state card or as a
 * one-line dismissible strip. joinPlacement picks which one appears, if any, from the surface, the
 * sign-in state, whether the content is empty and whether the strip is hidden. joinHost turns auth
 * UI state into a JoinHost only while the session is SignedOut. JoinCard and JoinStrip then read
 * that host's pending, busy and revoked flags and call its callbacks. The card lists this
 * surface's benefits through joinBenefits and JoinBenefitRows, and while a flow is pending it
 * swaps its buttons for a browser-wait message or the host's stage content.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedOutReason
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Setting key for hiding the join strip. */
const val JOIN_STRIP_SETTING = "library.join.strip"

/** Three benefits per surface. */
fun joinBenefits(s: JoinSurface): List<JoinBenefit> = when (s) {
    // Each surface maps to exactly three benefits, shown in list order. The when has no else
    // branch, so a new JoinSurface value will not compile until it gets its own list here.
    JoinSurface.STATIONS -> listOf(JoinBenefit.FAVORITES, JoinBenefit.FOLLOW, JoinBenefit.LIBRARY)
    JoinSurface.PODCASTS -> listOf(JoinBenefit.FOLLOW, JoinBenefit.PROGRESS, JoinBenefit.LIBRARY)
    JoinSurface.BOOKS -> listOf(JoinBenefit.LIBRARY, JoinBenefit.PROGRESS, JoinBenefit.FAVORITES)
    JoinSurface.SAVED -> listOf(JoinBenefit.LIBRARY, JoinBenefit.PROGRESS, JoinBenefit.HISTORY)
    JoinSurface.HISTORY -> listOf(JoinBenefit.HISTORY, JoinBenefit.PROGRESS, JoinBenefit.LIBRARY)
    JoinSurface.YOU -> listOf(JoinBenefit.FAVORITES, JoinBenefit.HISTORY, JoinBenefit.PROGRESS)
}

/** The host read from session state; null unless signed out. */
fun joinHost(ui: AuthUi, actions: YouActions): JoinHost? {
    // The safe cast turns every session that is not SignedOut into a null host. revoked is true
    // only for the REVOKED reason, and JoinCard uses it to label the button sign_in_again instead
    // of you_sign_in.
    val out = ui.session as? SessionState.SignedOut ?: return null
    return JoinHost(
        pending = ui.flowPending,
        busy = ui.busy,
        revoked = out.reason == SignedOutReason.REVOKED,
        signIn = actions.signIn,
        createAccount = actions.createAccount,
        cancel = actions.cancelSignIn,
    )
}

/// Where the join surface may appear. Pure.
fun joinPlacement(
    surface: JoinSurface?,
    signedOut: Boolean,
    empty: Boolean?,
    stripHidden: Boolean,
): JoinPlacement =
    when {
        // The checks run in order, so the first match wins. A missing surface or a signed-in user
        // shows nothing. Unknown emptiness (null) also shows nothing rather than guessing. Empty
        // content gets the CARD even if stripHidden is set, so hiding the strip never hides the
        // card. Example: signedOut=true, empty=false, stripHidden=false gives STRIP, and the same
        // inputs with stripHidden=true give NONE.
        surface == null || !signedOut -> JoinPlacement.NONE
        empty == null -> JoinPlacement.NONE
        empty -> JoinPlacement.CARD
        stripHidden -> JoinPlacement.NONE
        else -> JoinPlacement.STRIP
    }

/** Sign-in button, then an optional create-account button. */
@Composable
fun JoinButtons(signInLabel: OcStr, enabled: Boolean, onSignIn: () -> Unit, onCreate: (() -> Unit)?)
    = FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // Both buttons use weight(1f), so they split a shared row equally. While disabled, the
        // sign-in button shows the signing-in text instead of signInLabel, so enabled=false also
        // acts as the busy indicator.
        Button(
            onClick = onSignIn,
            enabled = enabled,
            modifier = Modifier
                .weight(1f)
                .sizeIn(minHeight = OcDimens.minTouch)
                .ocTestId("join.signin"),
        ) { Text(if (enabled) signInLabel.ocString() else OcStr.sign_in_signing_in.ocString()) }
        // The create-account button appears only when a callback is given. Without one, the
        // sign-in button takes the row alone.
        if (onCreate != null) {
            OutlinedButton(
                onClick = onCreate,
                modifier = Modifier
                    .weight(1f)
                    .sizeIn(minHeight = OcDimens.minTouch)
                    .ocTestId("join.createaccount"),
            ) {
                Text(OcStr.join_create_account.ocString())
            }
        }
    }

/** The benefit list: icon tile + title + body. */
@Composable
fun JoinBenefitRows(benefits: List<JoinBenefit>)
    = Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        // Builds one row per benefit, in the order the list gives them.
        benefits.forEach { b ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 40dp circular tile holds the icon. The icon's contentDescription is null
                // because the title text beside it carries the meaning.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        b.icon.ocIcon(),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
                // weight(1f) gives the text whatever width the tile leaves, so long bodies wrap
                // instead of pushing the tile out.
                Column(Modifier.weight(1f)) {
                    Text(b.title.ocString(), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
                    Text(b.body.ocString(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }

/// Empty-state card with benefit rows and sign-in actions.
@Composable
fun JoinCard(surface: JoinSurface, host: JoinHost, modifier: Modifier = Modifier, extra: (@Composable ColumnScope.() -> Unit)? = null)
    = Box(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn(max = 480.dp) before fillMaxWidth lets the card fill the width up to 480dp. The
        // first padding, applied before clip and background, is an outer margin. The second
        // padding, applied after them, is the inner padding inside the coloured card.
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(OcDimens.screenPadding)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(OcDimens.screenPadding)
                .ocTestId("join.card"),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            Text(
                OcStr.join_eyebrow.ocString(),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            // Title and body are optional per surface. The title is marked as a heading so
            // accessibility services can navigate to it.
            surface.title?.let { t ->
                Text(
                    t.ocString(),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.semantics { heading() },
                )
            }
            surface.body?.let { b ->
                Text(b.ocString(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                OcStr.join_already_on_web.ocString(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            JoinBenefitRows(joinBenefits(surface))
            Text(
                OcStr.join_more.ocString(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // stage is copied to a local so the null check below applies to the same value that
            // gets invoked.
            val stage = host.stage
            // While a flow is pending, the host's stage content replaces the buttons when present.
            // Otherwise the card shows the continue-in-browser text with a cancel button that
            // calls host.cancel.
            if (host.pending) {
                if (stage != null) {
                    stage()
                } else {
                    Text(
                        OcStr.sign_in_continue_in_browser.ocString(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(
                        onClick = host.cancel,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(OcStr.sign_in_cancel.ocString())
                    }
                }
            } else {
                // busy disables sign-in, and revoked switches its label. createAccount may be
                // null, which leaves only the sign-in button.
                JoinButtons(
                    signInLabel = if (host.revoked) OcStr.sign_in_again else OcStr.you_sign_in,
                    enabled = !host.busy,
                    onSignIn = host.signIn,
                    onCreate = host.createAccount,
                )
            }
            // The caller's extra content runs in this Column's scope, so it comes last and gets
            // the same gap spacing.
            extra?.invoke(this)
        }
    }

/// One-line dismissible join hint.
@Composable
fun JoinStrip(host: JoinHost, onDismiss: () -> Unit)
    = Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .ocTestId("join.strip"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip reads only pending from the host. While pending, its text says to continue in
        // the browser and its button cancels. Otherwise it shows the device-only hint and starts
        // sign-in.
        Text(
            (if (host.pending) OcStr.sign_in_continue_in_browser else OcStr.join_device_only).ocString(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .weight(1f)
                .padding(start = OcDimens.gap),
        )
        TextButton(
            onClick = if (host.pending) host.cancel else host.signIn,
            modifier = Modifier.ocTestId("join.strip.signin"),
        ) {
            Text((if (host.pending) OcStr.sign_in_cancel else OcStr.you_sign_in).ocString())
        }
        // Dismissal only calls onDismiss. joinPlacement stops showing the strip only when the
        // caller passes stripHidden=true.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.ocTestId("join.strip.dismiss"),
        ) {
            Icon(
                OcIcon.close.ocIcon(),
                contentDescription = OcStr.join_close.ocString(),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
