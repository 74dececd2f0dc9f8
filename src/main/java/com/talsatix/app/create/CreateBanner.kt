/*
 * Closed set of banner states, so an exhaustive when needs no else branch.
 */
package com.talsatix.app.create

sealed interface CreateBanner {
    data object Paused : CreateBanner

    /**
     * The seconds count may be null.
     */
    data class Limited(val seconds: Int?) : CreateBanner

    data object Offline : CreateBanner

    data object Rejected : CreateBanner
}
