package com.talsatix.app.nearby

/** Where the resolved fix came from. */
enum class FixSource(val word: String) {
    /**
     * Each constant carries a lowercase [word]; the four words are distinct.
     */
    LAST("last"), CURRENT("current"), DEBUG("debug"), NONE("none")
}
