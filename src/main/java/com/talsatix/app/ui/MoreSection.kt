package com.talsatix.app.ui

/**
 * Menu section buckets in display order, used by [moreSections].
 */
enum class MoreSection { BROWSE, READ, ACCOUNT, HELP, LEGAL }
