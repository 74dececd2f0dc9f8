package com.talsatix.app.surf

private const val TAG = "OcSurf"

/** Settings key for the auto-advance toggle. */
private const val AUTO_KEY = "surf.auto.v1"
