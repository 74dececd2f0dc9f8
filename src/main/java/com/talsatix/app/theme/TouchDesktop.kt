package com.talsatix.app.theme

import androidx.compose.ui.Modifier

/**
 * Passthrough on desktop: returns this modifier unchanged and adds no test tag or semantics.
 */
fun Modifier.ocTestIdRoot(): Modifier = this
