/*
 * The app language choice: a sheet listing every language the program has texts in, each by its
 * own name; the pick switches the texts at once.
 */
package com.talsatix.app.desktop

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.search.ChoiceRow
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.platform.ocNativeName
import com.talsatix.ui.strings.OcLocales
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The language sheet: [current] is marked; a row hands its tag to [onPick], then the sheet closes. */
@Composable
internal fun LanguageSheet(current: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    OcBottomSheet(onDismissRequest = onDismiss, title = ocString(OcStr.you_language)) {
        Column(Modifier.verticalScroll(rememberScrollState()).ocTestId("app.language")) {
            OcLocales.ALL.forEach { tag ->
                val name = ocNativeName(tag)
                ChoiceRow(name, name, tag == current, Role.RadioButton) {
                    onPick(tag)
                    onDismiss()
                }
            }
        }
    }
}
