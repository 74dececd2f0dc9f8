package com.talsatix.app.transcript

/** Where a transcript was opened from — [TranscriptController.logOpen] and [TranscriptController.logNone] name it. */
enum class TranscriptFrom { NOW, EPISODE }
