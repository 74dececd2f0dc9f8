/*
 * Invoking this object forwards straight to the controller's next(), with no arguments or result.
 */
package com.talsatix.app.tune

class TuneSheetFooter5Next(private val controller: TuneController) {
    operator fun invoke() { controller.next() }
}
