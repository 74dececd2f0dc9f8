/*
 * Reasons a shown thumb cannot be used: blocked scope, or offline.
 */
package com.talsatix.app.rating

enum class InertReason {
    OFFLINE,
    SCOPE
}
