/*
 * One-shot rating messages: scope not available yet, failed save, rate-limited.
 */
package com.talsatix.app.rating

enum class RatingNotice {
    NOT_YET,
    FAILED,
    LIMITED
}
