/*
 * Holds a controller and, when invoked as a function, calls its next().
 */
package com.talsatix.app.tune

class TuneSheetFooter9Next(private val controller: TuneController) {
    operator fun invoke() { controller.next() }
}
