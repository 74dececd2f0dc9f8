package com.talsatix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalFocusManager

/**
 * Bottom sheet registered on the surrounding [LocalSheetHost].
 *
 * Call `OcBottomSheet(onDismiss) { ... }` inside `if (open) { ... }`: the sheet's [SheetEntry]
 * is pushed onto the host stack when it enters composition and marked as leaving when it is
 * disposed. Content, callbacks, title and look are republished after every recomposition
 * (SideEffect).
 */
@Composable
fun OcBottomSheet(
    onDismissRequest: () -> Unit,
    skipPartiallyExpanded: Boolean = false,
    title: String? = null,
    look: SheetLook? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val host = LocalSheetHost.current
    val focus = LocalFocusManager.current
    // An explicit `true` wins; otherwise the inherited close-button setting decides.
    val isFullScreen = skipPartiallyExpanded || LocalSheetCloseButton.current
    val itemMenu = LocalItemMenu.current
    val libraryController = LocalLibraryController.current
    // Re-provide the item menu and library controller to the sheet content, which is
    // composed by the host rather than here.
    val freshContent: @Composable ColumnScope.() -> Unit = {
        CompositionLocalProvider(
            LocalItemMenu provides itemMenu,
            LocalLibraryController provides libraryController,
        ) { content() }
    }
    // One entry per sheet instance, created on first composition.
    val entry = remember {
        // isFullScreen is read only here and is not republished below, so later changes to it keep
        // the first value.
        SheetEntry(isFullScreen, title, freshContent, onDismissRequest, look)
    }
    // Republished after every recomposition so the entry holds the latest values.
    SideEffect {
        // Runs after each successful recomposition, so the host may see the previous values until
        // then.
        entry.content = freshContent
        entry.onDismiss = onDismissRequest
        entry.title = title
        entry.look = look
    }
    // Keyed on host: a new host disposes the old registration and pushes this same entry again.
    DisposableEffect(host) {
        // Drop any focus before the sheet is shown.
        focus.clearFocus(force = true)
        host.stack.push(entry)
        // The entry stays on the stack; this only flags it as leaving.
        onDispose { entry.leaving = true }
    }
}
