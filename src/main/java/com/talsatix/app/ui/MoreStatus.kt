package com.talsatix.app.ui

/**
 * Divergence-visibility status of a Menu row.
 */
enum class MoreStatus { NATIVE, INTERIM, SITE }
