package com.talsatix.app.artwork

/** A construct outside the supported subset. Caught by [parseXml]. */
internal class Refused : Exception()
