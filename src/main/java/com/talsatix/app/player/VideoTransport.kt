package com.talsatix.app.player

/** Whether video is playing and one way to flip it. */
internal class VideoTransport(val playing: Boolean, val toggle: () -> Unit)
