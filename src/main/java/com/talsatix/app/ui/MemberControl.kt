package com.talsatix.app.ui

/**
 * A switchable member-state control: whether it is currently [on], and the action that flips it.
 */
data class MemberControl(val on: Boolean, val toggle: () -> Unit)
