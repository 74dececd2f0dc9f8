package com.talsatix.app.download

/**
 * Private to this file, so only code in this file can use these values.
 */
private enum class Sheet { NONE, COUNT, CAP, NET }
