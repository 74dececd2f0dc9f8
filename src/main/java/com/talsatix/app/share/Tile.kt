/*
 * Groups an id, a name, an optional icon, a letter and an optional share target.
 */
package com.talsatix.app.share

import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr

internal class Tile(
    val id: String,
    val name: OcStr,
    val icon: OcIcon?,
    val letter: String,
    val target: ShareTarget?,
)
