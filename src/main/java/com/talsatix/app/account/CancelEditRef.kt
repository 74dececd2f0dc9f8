/*
 * Exposes the controller's cancelEdit as a plain no-argument callback.
 */
package com.talsatix.app.account

internal fun cancelEditRef(controller: AccountController): () -> Unit = controller::cancelEdit
