package com.talsatix.app.player

/** The whole artwork panel, or one of its layers. */
enum class ArtPart { ALL, ART, TEXT, TITLE, STATUS }
