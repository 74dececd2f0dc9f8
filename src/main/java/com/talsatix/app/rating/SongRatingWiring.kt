package com.talsatix.app.rating

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * Builds the per-song thumb controller from its account, offline check,
 * transport, executors and logger.
 */
internal fun songRatingController(
    account: () -> AccountId,
    offline: () -> Boolean,
    transport: SyncTransport,
    net: Executor,
    main: Executor,
    log: (String, String) -> Unit,
) = SongRatingController(account, offline, transport, net, main, log)
