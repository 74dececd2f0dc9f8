/*
 * Invoking this object forwards straight to the controller's skip(), with no arguments or result.
 */
package com.talsatix.app.tune

class TuneSheetFooter5Skip(private val controller: TuneController) {
    operator fun invoke() { controller.skip() }
}
