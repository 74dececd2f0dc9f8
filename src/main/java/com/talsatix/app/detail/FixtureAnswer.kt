package com.talsatix.app.detail

/** A scripted answer: a status code and the body text. **/
data class FixtureAnswer(val status: Int, val body: String)
