/*
 * Forwards each call with a ConflictChoice to the platform's answerConflict.
 */
package com.talsatix.app.ui

import com.talsatix.shared.store.ConflictChoice

internal class AnswerConflictReference(private val receiver: FramePlatform) : (ConflictChoice) -> Unit by receiver::answerConflict
