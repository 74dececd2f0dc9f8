package com.talsatix.app.ui

/** Whether selecting [row] opens a site rather than moving within the app. */
fun opensBrowser(row: MoreRow) = row.target is MoreTarget.Site
