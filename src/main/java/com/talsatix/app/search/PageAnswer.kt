/*
 * Bundles a fetch outcome, an optional search page and ms.
 */
package com.talsatix.app.search

import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.search.SearchPage

class PageAnswer(val outcome: FetchOutcome, val page: SearchPage?, val ms: Long)
