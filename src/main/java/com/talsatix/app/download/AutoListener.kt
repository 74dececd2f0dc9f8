package com.talsatix.app.download

/** Callbacks the app implements: network changes, state changes, and the cap-hit signal. **/
interface AutoListener {
    fun onNetwork(unmetered: Boolean)

    fun onChanged()

    /**
     * Takes the id of the item whose download the cap refused.
     */
    fun onCapHit(itemId: String)
}
