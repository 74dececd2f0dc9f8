// Measures for long reading text (transcripts): a line-length cap and a roomy body style.
package com.talsatix.app.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Widest a column of reading text grows, so lines stay easy to follow on a wide window. */
val ocReadingMaxWidth: Dp = 680.dp

/** Body style for reading text: a size up from the body text, with generous line spacing. */
val ocReadingStyle: TextStyle = TextStyle(fontSize = 18.sp, lineHeight = 28.sp)
