/*
 * Each call of this object runs the held controller's next() once and returns Unit.
 */
package com.talsatix.app.tune

class TuneSheetFooter8Next(private val controller: TuneController) {
    operator fun invoke() { controller.next() }
}
