package com.talsatix.app.ui

/** Whether the platform has animations enabled. */
fun animationsEnabledOf(platform: FramePlatform): Boolean = platform.animationsEnabled()
