package com.talsatix.app.account

import com.talsatix.shared.account.AccountOutcome
import com.talsatix.shared.account.FieldProblem

/** Why saving the open field failed. */
sealed interface EditError {
    /**
     * A problem with the draft itself, as opposed to a [Server] outcome.
     */
    data class Local(val problem: FieldProblem) : EditError
    data class Server(val outcome: AccountOutcome) : EditError
}
