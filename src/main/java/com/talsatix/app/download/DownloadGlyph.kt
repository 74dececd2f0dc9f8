package com.talsatix.app.download

/** Which download affordance a row shows; only [PROGRESS] draws live progress. */
enum class DownloadGlyph { NONE, QUEUED, PROGRESS, DONE, FAILED }
