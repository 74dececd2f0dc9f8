package com.talsatix.app.player

import com.talsatix.shared.player.PlayableItem

/** The form a `[REC]` tap opens — a host seam implemented outside this module. */
interface RecordSlot {
    /** Open the recording form for the active [item]. */
    fun open(item: PlayableItem)

    /** Whether recording is currently offered for [item]. */
    fun offered(item: PlayableItem?): Boolean

    /** Whether the guide's single-show recording affordance should be offered. Default false. */
    val offersShows: Boolean get() = false

    /** Open the single-show scheduler for a guide show; hosts that don't support it ignore it via this default. */
    fun openShow(target: GuideRecordTarget) {}
}
