package com.talsatix.app.surf

import com.talsatix.shared.player.NowState
import kotlinx.coroutines.flow.FlowCollector

/** Forward each "now" state to the controller. */
private class NowStateCollector(private val controller: SurfController) : FlowCollector<NowState> {
    override suspend fun emit(value: NowState) {
        // Each emitted state goes to the controller unfiltered, in emission order.
        controller.onNow(value)
    }
}
