package com.talsatix.app.notify

/** Default lambda for [LazyListScope.items]: returns null for every item. */
internal object DefaultItemKey : (Any) -> Any? {
    /**
     * A null key makes Compose fall back to position-based item keys.
     */
    override fun invoke(it: Any): Any? = null
}
