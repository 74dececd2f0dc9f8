package com.talsatix.app.account

/** Function reference onto the controller's text setter. */
internal fun setTextRef(controller: AccountController): (String) -> Unit = controller::setText
