/*
 * Lets a platform supply a composable that intercepts back navigation.
 */
package com.talsatix.ui.platform

import androidx.compose.runtime.Composable

/**
 * Back-navigation interception.
 */
interface OcBack {
    @Composable
    fun Handler(enabled: Boolean, onBack: () -> Unit)
}
