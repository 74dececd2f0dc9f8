package com.talsatix.app.detail

/** What the screen reads: the load state and the value, if any. **/
data class DetailUi<T>(
    val state: DetailState = DetailState.LOADING,
    val value: T? = null,
)
