package com.talsatix.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Host lifecycle hook: [OnResume] calls [onResume] when the host screen resumes.
 * Each platform provides its implementation through [LocalOcLifecycle].
 */
interface OcLifecycle {
    /**
     * Implementations decide how target affects when onResume is invoked.
     */
    @Composable fun OnResume(target: Any?, onResume: () -> Unit)
}

/**
 * Because the default is inert, hosts without a provider never fire onResume.
 */
val LocalOcLifecycle = staticCompositionLocalOf<OcLifecycle> {
    // Default: an inert lifecycle that never calls onResume.
    object : OcLifecycle { @Composable override fun OnResume(target: Any?, onResume: () -> Unit) {} }
}
