/*
 * Turns each true value of a collected Boolean flow into leave(ClipClose.END); a false value does
 * nothing.
 */
package com.talsatix.app.clip

import kotlinx.coroutines.flow.FlowCollector

internal class LeaveOnEnd(private val leave: (ClipClose) -> Unit) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) leave(ClipClose.END)
    }
}
