package com.talsatix.app.ui

/** The overflow's download entry: its label, and whether choosing it removes the download. */
class DownloadEntry(val label: String, val removes: Boolean)
