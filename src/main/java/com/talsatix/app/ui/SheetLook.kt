package com.talsatix.app.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The colours a sheet is drawn with. */
@Immutable
class SheetLook(
    val container: Color,
    val grabber: Color,
    val hairline: Color,
)
