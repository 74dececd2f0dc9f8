/*
 * Declares cookie-store operations, where set reports its outcome through the done callback.
 */
package com.talsatix.app.web

interface WebJar {
  fun set(cookie: String, done: (Boolean) -> Unit)

  fun dropSession()

  fun clearAll()
}
