/*
 * Defines a composable lambda that does nothing, kept as one top-level value.
 */
package com.talsatix.app.book

import androidx.compose.runtime.Composable

internal val emptySectionContent: @Composable () -> Unit = {
    // Renders nothing.
}
