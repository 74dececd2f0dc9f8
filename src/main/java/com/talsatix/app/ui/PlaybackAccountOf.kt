package com.talsatix.app.ui

import com.talsatix.shared.store.AccountId

/**
 * The graph's playback account ([AppGraph.playbackAccount]).
 */
fun playbackAccountOf(graph: AppGraph): AccountId = graph.playbackAccount()
