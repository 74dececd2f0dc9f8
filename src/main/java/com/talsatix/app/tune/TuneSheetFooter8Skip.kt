/*
 * Each call of this object runs the held controller's skip() once and returns Unit.
 */
package com.talsatix.app.tune

class TuneSheetFooter8Skip(private val controller: TuneController) {
    operator fun invoke() { controller.skip() }
}
