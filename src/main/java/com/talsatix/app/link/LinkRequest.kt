package com.talsatix.app.link

import com.talsatix.shared.nav.Screen

/** A link handed to the app: the destination plus an optional shared start-position (ms). */
public class LinkRequest(
    /** The routable destination. */
    public val screen: Screen,
    /** The shared start position in milliseconds, or `null` when the link carried none. */
    public val startAtMs: Long?,
)
