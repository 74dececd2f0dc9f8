package com.talsatix.app.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.max

/**
 * Ties the Now Playing sheet's drag offset to the detail scroll.
 *
 * Pre-scroll lets an upward scroll first push a pulled-down sheet back up, by at most the current
 * offset. Post-scroll turns leftover downward user scroll into pulling the sheet down. A fling
 * while the sheet is pulled down is handed to settle.
 */
internal class NowPlayingScreenConnection(
    private val enabled: State<Boolean>,
    private val offsetPx: MutableFloatState,
    private val settling: MutableState<Job?>,
    private val animated: () -> Boolean,
    private val density: Float,
    private val scope: CoroutineScope,
    private val onClose: (CloseVia) -> Unit,
    private val heightPx: MutableIntState,
) : NestedScrollConnection {

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (enabled.value && available.y < 0f && offsetPx.floatValue > 0f) {
            // available.y is negative here, so max keeps the smaller pull and the sheet never goes
            // past zero. With offset 40 and available.y -100, 40 is consumed and -60 is left for
            // the list.
            val consumed = max(available.y, -offsetPx.floatValue)
            offsetPx.pull(settling, consumed)
            return Offset(0f, consumed)
        }
        return Offset.Zero
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Only direct user drags pull the sheet down. Leftover fling scroll is not consumed, so a
        // fling that reaches the top of the list leaves the sheet where it is.
        if (enabled.value && source == NestedScrollSource.UserInput && available.y > 0f) {
            offsetPx.pull(settling, available.y)
            return Offset(0f, available.y)
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Only a sheet that is already pulled down settles. At offset zero the fling goes
        // untouched to the list.
        if (offsetPx.floatValue > 0f) {
            offsetPx.settle(
                animated = animated, density = density, scope = scope,
                heightPx = heightPx, settling = settling, onClose = onClose,
                velocityPxPerSec = available.y,
            )
            // Consuming the whole velocity stops the inner list from also flinging while the sheet
            // animates.
            return available
        }
        return Velocity.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        super.onPostFling(consumed, available)
}
