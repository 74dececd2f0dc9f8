package com.talsatix.ui

/**
 * Marker object for the shared Compose UI module.
 */
object UiModule
