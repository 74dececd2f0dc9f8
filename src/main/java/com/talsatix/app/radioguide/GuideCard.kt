/*
 * Pairs a guide entry with an airing that may be null.
 */
package com.talsatix.app.radioguide

import com.talsatix.shared.radioguide.Airing
import com.talsatix.shared.radioguide.GuideEntry

internal data class GuideCard(val entry: GuideEntry, val airing: Airing?)
