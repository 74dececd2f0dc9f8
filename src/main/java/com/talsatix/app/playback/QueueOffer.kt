package com.talsatix.app.playback

import com.talsatix.shared.player.QueueTarget

/** A confirmed queue offer: where the items went, how many of them were added, and whether
 * the queue service was up. */
data class QueueOffer(val target: QueueTarget, val added: Int, val serviceUp: Boolean)
