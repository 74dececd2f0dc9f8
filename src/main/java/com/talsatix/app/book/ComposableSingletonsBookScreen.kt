package com.talsatix.app.book

import androidx.compose.runtime.Composable
import com.talsatix.app.ui.DetailNotice
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Top-level value, so every caller shares one lambda instance instead of creating its own.
 */
internal val noChaptersNotice: @Composable () -> Unit = {
    // Notice shown when the book has no chapters.
    DetailNotice(null, ocString(OcStr.book_no_chapters), null)
}
