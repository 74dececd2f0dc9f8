package com.talsatix.app.taste

import com.talsatix.shared.taste.SignalOutcome

/** One signal exchange: its outcome, the HTTP status (0 when none) and the elapsed ms. */
class SignalResult(val outcome: SignalOutcome, val status: Int, val ms: Long)
