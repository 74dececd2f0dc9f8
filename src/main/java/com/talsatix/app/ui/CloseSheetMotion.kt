package com.talsatix.app.ui

/**
 * Function reference to [SheetMotion.close].
 */
private class CloseSheetMotion(private val motion: SheetMotion) : () -> Unit {
    /**
     * Every invocation calls close; no state is kept here.
     */
    override fun invoke() {
        motion.close()
    }
}
