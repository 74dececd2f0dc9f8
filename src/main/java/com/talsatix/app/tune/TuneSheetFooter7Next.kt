/*
 * Callable wrapper whose invoke() only calls next() on the controller it was built with.
 */
package com.talsatix.app.tune

class TuneSheetFooter7Next(private val controller: TuneController) {
    operator fun invoke() { controller.next() }
}
