package com.talsatix.app.surf

/**
 * The surf keys, as named actions.
 */
enum class SurfKeyAction { NEXT_PAGE, PREVIOUS_PAGE, NEXT_WAVE, PREVIOUS_WAVE, TOGGLE_PLAY, LIKE, CLOSE }
