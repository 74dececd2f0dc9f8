/*
 * Bundles the controller with the sign-in callback that rate needs.
 */
package com.talsatix.app.rating

class SongRatingUi(
    val controller: SongRatingController,
    val signIn: () -> Unit,
)
