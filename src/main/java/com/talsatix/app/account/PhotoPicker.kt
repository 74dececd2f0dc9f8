package com.talsatix.app.account

import androidx.compose.runtime.Composable

/**
 * Launches the platform image picker and hands back the chosen image as a string for
 * [PhotoSource] to prepare.
 */
interface PhotoPicker {
    /**
     * Call during composition, then invoke the returned function later to open the picker.
     */
    @Composable
    fun rememberPicker(onResult: (String) -> Unit): () -> Unit
}
