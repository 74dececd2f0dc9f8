/*
 * Calls stories.onMainPlaying() for every non-null value collected from a String? flow, and
 * ignores nulls.
 */
package com.talsatix.app.clip

import kotlinx.coroutines.flow.FlowCollector

internal class MainPlayingWatcher(private val stories: ClipStories) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) stories.onMainPlaying()
    }
}
