/*
 * A callable object: invoking it calls next() on the given controller and adds nothing else.
 */
package com.talsatix.app.tune

class TuneSheetFooter2Next(private val controller: TuneController) {
    operator fun invoke() { controller.next() }
}
