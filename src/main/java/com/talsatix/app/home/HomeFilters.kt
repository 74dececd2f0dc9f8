package com.talsatix.app.home

/** Whether the Home surface renders its filter controls (the media filter and the wave pill). */
object HomeFilters { const val SHOWN = false }
