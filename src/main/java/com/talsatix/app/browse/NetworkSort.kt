package com.talsatix.app.browse

/**
 * Sort options for a network's station listing.
 */
enum class NetworkSort {
    /**
     * Declaration order sets ordinal and entries order; reordering changes both.
     */
    POPULAR,
    LATEST,
    AZ,
}
