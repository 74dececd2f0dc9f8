@file:JvmName("PhotoPickerKt")

package com.talsatix.app.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null by default, so compositions with no provided picker get a launcher that does nothing.
 */
val LocalPhotoPicker = staticCompositionLocalOf<PhotoPicker?> { null }

/**
 * The launcher for the in-effect [PhotoPicker]: the provided picker's launcher when
 * [LocalPhotoPicker] is set, or a no-op otherwise.
 */
@Composable
fun rememberPhotoPicker(onResult: (String) -> Unit): () -> Unit {
    val picker = LocalPhotoPicker.current
    // Remembered so the no-op launcher keeps one identity across recompositions.
    return picker?.rememberPicker(onResult) ?: remember { {} }
}
