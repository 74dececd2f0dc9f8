package com.talsatix.app.player

/** A sleep-timer choice; [minutes] is 0 for the choices that are not a fixed duration. */
enum class SleepChoice(val minutes: Int) {
    /**
     * OFF, END and END_CHAPTER all have 0 minutes, so compare the constant, not minutes.
     */
    OFF(0), M15(15), M30(30), M45(45), M60(60), END(0), END_CHAPTER(0),
}
