package com.talsatix.app.ui

import com.talsatix.ui.log.UiLog

/**
 * Logs the OcMore open event with signedIn, rows and sections.
 */
suspend fun logOpen(signedIn: Boolean, rows: Int, sections: Int) {
    // signedIn is written as 1 or 0 rather than true/false.
    UiLog.i("OcMore", "open signedIn=${if (signedIn) 1 else 0} rows=$rows sections=$sections")
}
