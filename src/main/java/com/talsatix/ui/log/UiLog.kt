package com.talsatix.ui.log

/**
 * Registro de la app con un receptor intercambiable ([sink]). Por
 * defecto descarta todas las líneas hasta que se registra uno.
 */
internal object UiLog {
    /**
     * Volatile so a sink set on one thread is seen by loggers on other threads.
     */
    @Volatile
    var sink: UiLogSink = UiLogSink { _, _ -> }

    /**
     * Lines logged before a sink is registered are dropped.
     */
    fun i(tag: String, message: String) = sink.line(tag, message)
}
