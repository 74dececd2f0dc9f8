package com.talsatix.app.account

/** The photo upload's visible lifecycle. */
sealed interface PhotoPhase {
    data object Idle : PhotoPhase

    data object Busy : PhotoPhase

    /**
     * The reason stays attached so the UI can show which failure happened.
     */
    data class Failed(val reason: PhotoFailure) : PhotoPhase
}
