package com.talsatix.app.transcript

import kotlinx.coroutines.flow.FlowCollector

/** Keeps the controller's [TranscriptController.view] current with the reader's position. */
private class ViewCollector(
    private val controller: TranscriptController,
) : FlowCollector<ReaderView> {
    override suspend fun emit(value: ReaderView) {
        // The field is volatile, so other threads read the latest position.
        controller.view = value
    }
}
