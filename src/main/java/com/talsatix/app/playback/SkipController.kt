package com.talsatix.app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.SkipLengths
import com.talsatix.shared.player.SKIP_BACK_CHOICES
import com.talsatix.shared.player.SKIP_FORWARD_CHOICES
import com.talsatix.shared.player.formatSkip
import com.talsatix.shared.player.parseSkipBack
import com.talsatix.shared.player.parseSkipForward
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.Executor

/**
 * Live state + persistence for the manual Skip lengths. Compose-observable [ui] for the
 * Settings panel; plain [lengths] for other readers. Changes apply immediately.
 */
class SkipController(
    private val settings: DeviceSettings,
    private val io: Executor,
    private val main: Executor,
    private val log: (String) -> Unit,
) {
    /**
     * Setters and load write this, and lengths() may read it from other threads.
     */
    @Volatile
    private var current = SkipLengths()
    var ui by mutableStateOf(SkipLengths())
        private set

    /** Plain read without Compose state access. */
    fun lengths(): SkipLengths = current

    /** Read the persisted values off the main thread, then apply them on the main thread. */
    fun load() {
        io.execute {
            val loaded = SkipLengths(
                back = parseSkipBack(settings.get("skip.back")),
                forward = parseSkipForward(settings.get("skip.forward")),
            )
            // ui is Compose state, so it is only written on the main executor.
            main.execute { apply(loaded) }
        }
    }

    fun setBack(seconds: Int) {
        // Values outside the allowed choices are ignored and never persisted.
        if (seconds !in SKIP_BACK_CHOICES) return
        // State updates first so the change shows immediately, and the write happens on the io
        // executor.
        apply(current.copy(back = seconds))
        io.execute { settings.put("skip.back", formatSkip(seconds)) }
    }

    fun setForward(seconds: Int) {
        if (seconds !in SKIP_FORWARD_CHOICES) return
        apply(current.copy(forward = seconds))
        io.execute { settings.put("skip.forward", formatSkip(seconds)) }
    }

    private fun apply(next: SkipLengths) {
        current = next
        ui = next
        log("skip setting back=${next.back} forward=${next.forward}")
    }
}
