/*
 * When the Compose effect is disposed, this closes the stories with ClipClose.BACK.
 */
package com.talsatix.app.clip

import androidx.compose.runtime.DisposableEffectResult

internal class StoriesCloser(private val stories: ClipStories) : DisposableEffectResult {
    override fun dispose() {
        stories.close(ClipClose.BACK)
    }
}
