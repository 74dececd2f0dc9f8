/*
 * Declares one file-private log tag for the library screen's code.
 */
package com.talsatix.app.store

/**
 * Being private, it can share ClipsController's TAG name without a clash.
 */
private const val TAG = "OcLibrary"
