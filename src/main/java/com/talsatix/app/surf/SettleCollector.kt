package com.talsatix.app.surf

import kotlinx.coroutines.flow.FlowCollector

/** Route every settled page index through SurfController.settle. */
private class SettleCollector(private val controller: SurfController) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // No filtering here: every emitted index reaches settle, in order.
        controller.settle(value)
    }
}
