package com.talsatix.app.download

/** A pending prompt for a manual download: start it now or wait. */
class ManualAsk(val now: () -> Unit, val wait: () -> Unit)
