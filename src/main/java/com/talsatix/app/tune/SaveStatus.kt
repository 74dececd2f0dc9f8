package com.talsatix.app.tune

/**
 * The favorite-save outcome: DEVICE when the track is kept on the device only, ACCOUNT when it
 * also reached the signed-in account.
 */
enum class SaveStatus { IDLE, SAVING, DEVICE, ACCOUNT, FAILED }
