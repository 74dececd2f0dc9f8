/*
 * Forwards each call with an item and flag to platform onPlayer.
 */
package com.talsatix.app.ui

import com.talsatix.shared.player.PlayableItem

internal class OnPlayerReference(private val receiver: FramePlatform) : (PlayableItem?, Boolean) -> Unit by receiver::onPlayer
