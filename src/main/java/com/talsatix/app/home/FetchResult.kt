package com.talsatix.app.home

import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.sync.SyncAnswer

/** The outcome of one exchange, whichever leg. [answer] is non-null only for an HTTP answer. */
class FetchResult(val outcome: FetchOutcome, val answer: SyncAnswer.Http?, val ms: Long)
