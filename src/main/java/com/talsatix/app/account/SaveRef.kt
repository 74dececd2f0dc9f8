/*
 * Exposes the controller's save as a plain no-argument callback.
 */
package com.talsatix.app.account

internal fun saveRef(controller: AccountController): () -> Unit = controller::save
