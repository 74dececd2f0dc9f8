// The frame's "More" sheet: the rows of moreSections, grouped by section, with the legal set
// folded until asked for.
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The header of a section; LEGAL has none, its toggle stands in for it. */
private fun sectionTitle(section: MoreSection): OcStr? = when (section) {
    MoreSection.BROWSE -> OcStr.more_section_browse
    MoreSection.READ -> OcStr.more_section_read
    MoreSection.ACCOUNT -> OcStr.more_section_account
    MoreSection.HELP -> OcStr.more_section_help
    MoreSection.LEGAL -> null
}

/**
 * The More sheet over [moreSections] for [signedIn]. A row closes the sheet ([onDismiss]) and
 * then opens its target: a native screen ([onScreen]), a tab root ([onTab]), a page ([onPage])
 * or a site path in the browser ([onSite]). Logs the open once per showing.
 */
@Composable
fun MoreSheet(
    signedIn: Boolean,
    onScreen: (Screen) -> Unit,
    onTab: (Tab) -> Unit,
    onPage: (String) -> Unit,
    onSite: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val sections = remember(signedIn) { moreSections(signedIn) }
    LaunchedEffect(signedIn) {
        val (rows, count) = moreOpenCounts(signedIn)
        logOpen(signedIn, rows, count)
    }
    val legalOpen = remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    OcBottomSheet(onDismissRequest = onDismiss, title = ocString(OcStr.nav_more)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding),
        ) {
            sections.forEach { (section, rows) ->
                val title = sectionTitle(section)
                if (title != null) {
                    Text(
                        ocString(title), style = MaterialTheme.typography.labelLarge, color = colors.onSurfaceVariant,
                        modifier = Modifier.padding(top = OcDimens.gap, bottom = OcDimens.smallGap),
                    )
                } else {
                    val toggle = ocString(if (legalOpen.value) OcStr.more_legal_expanded else OcStr.more_legal_collapsed)
                    Text(
                        toggle, style = MaterialTheme.typography.labelLarge, color = colors.onSurfaceVariant,
                        modifier = Modifier.padding(top = OcDimens.gap).ocTestId("more.legal")
                            .ocClickable(toggle, Role.Button) { legalOpen.value = !legalOpen.value },
                    )
                }
                // The legal rows show only once their toggle is open.
                if (section != MoreSection.LEGAL || legalOpen.value) rows.forEach { row ->
                    val label = ocString(row.label)
                    Text(
                        label, style = MaterialTheme.typography.titleMedium, color = colors.onBackground,
                        modifier = Modifier.fillMaxWidth().ocTestId("more.${row.id}").ocClickable(label, Role.Button) {
                            onDismiss()
                            when (val target = row.target) {
                                is MoreTarget.Native -> onScreen(target.screen)
                                is MoreTarget.TabRoot -> onTab(target.tab)
                                is MoreTarget.Page -> onPage(target.path)
                                is MoreTarget.Site -> onSite(target.path)
                            }
                        },
                    )
                }
            }
        }
    }
}
