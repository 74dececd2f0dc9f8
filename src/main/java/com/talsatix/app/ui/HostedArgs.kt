package com.talsatix.app.ui

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.SiteSection
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.auth.AuthUi

// Explicit arguments for the hosted routes.
//
// Entry key + page-history flag: the graph reads them off the resolved
// entries.
class HostedArgs(
    val ui: AuthUi,
    val actions: YouActions,
    val reach: Reachability,
    val push: (Screen) -> Unit,
    val onPop: () -> Unit,
    val onSection: (SiteSection) -> Unit,
    val entryKey: String,
    val pageBackEnabled: Boolean,
)
