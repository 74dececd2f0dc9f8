/*
 * A callable object: invoking it calls skip() on the given controller and adds nothing else.
 */
package com.talsatix.app.tune

class TuneSheetFooter3Skip(private val controller: TuneController) {
    operator fun invoke() { controller.skip() }
}
