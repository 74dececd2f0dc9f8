package com.talsatix.app.detail

/** Which face a [DetailUi] shows. */
enum class DetailState { LOADING, OK, NOT_FOUND, OFFLINE, UNAVAILABLE }
