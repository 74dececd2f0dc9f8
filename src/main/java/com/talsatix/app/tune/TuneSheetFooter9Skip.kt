/*
 * Holds a controller and, when invoked as a function, calls its skip().
 */
package com.talsatix.app.tune

class TuneSheetFooter9Skip(private val controller: TuneController) {
    operator fun invoke() { controller.skip() }
}
