package com.talsatix.app.create

import com.talsatix.shared.create.FieldProblem

/**
 * What a field is showing. [Local] carries the [FieldProblem] found on the device.
 */
sealed interface ShownError {
    data class Local(val problem: FieldProblem) : ShownError
    /**
     * Unlike [Local], these carry no data; each is a single shared instance.
     */
    data object Server : ShownError
    data object Duplicate : ShownError
}
