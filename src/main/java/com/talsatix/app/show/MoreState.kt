/*
 * Three-way status with no success value: idle, loading or failed.
 */
package com.talsatix.app.show

enum class MoreState {
    IDLE,
    LOADING,
    FAILED,
}
