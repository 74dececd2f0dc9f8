/*
 * Callable wrapper whose invoke() only calls skip() on the controller it was built with.
 */
package com.talsatix.app.tune

class TuneSheetFooter7Skip(private val controller: TuneController) {
    operator fun invoke() { controller.skip() }
}
