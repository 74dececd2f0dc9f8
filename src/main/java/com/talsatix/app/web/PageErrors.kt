package com.talsatix.app.web

/**
 * Decides whether one request failure is a failure of the page itself.
 *
 * `requestUrl` is what the WebView attempted to reach; the page identity is
 * `viewUrl` and `lastLoad`. Fragments are ignored — in-page navigation is not
 * navigation. Speculative loads (prefetch / prerender) never count.
 */
fun isPageFailure(
    requestUrl: String,
    headers: Map<String, String>,
    viewUrl: String?,
    lastLoad: String?,
): Boolean {
    // A speculative load that fails is nobody's navigation.
    if (headers.any { (name, value) ->
            (name.equals("Sec-Purpose", ignoreCase = true) ||
                name.equals("Purpose", ignoreCase = true)) &&
                (value.contains("prefetch", ignoreCase = true) ||
                    value.contains("prerender", ignoreCase = true))
        }
    ) return false
    val target = requestUrl.substringBefore('#')
    // Both page URLs null leaves this empty, which counts every failure as the page's.
    val known = listOfNotNull(viewUrl, lastLoad).map { it.substringBefore('#') }
    // With no known page to measure against, the failure counts as the page's.
    return known.isEmpty() || target in known
}
