package com.talsatix.app.web

/** Everything [MemberPage] needs from the view that hosts the page. */
interface MemberPageActions {
    /** The page's current URL, if any. */
    fun current(): String?
    fun load(url: String)
    /** Shows the sheet telling the member the page is unavailable for now. */
    fun showUnavailableSheet()
    /** Hands [url] off to a browser. */
    fun openInBrowser(url: String)
    /** Starts the sign-in flow. */
    fun startSignIn()
}
