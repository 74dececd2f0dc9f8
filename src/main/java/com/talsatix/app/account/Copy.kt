package com.talsatix.app.account

import com.talsatix.ui.strings.OcStr

/** A label and its optional hint. */
internal class Copy(val label: OcStr, val hint: OcStr?)
