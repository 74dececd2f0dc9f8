package com.talsatix.app.share

/**
 * Share targets shown on the popup. Each resolves to a target composition URL via [shareTargetUrl].
 * [id] is the target's stable identifier.
 */
enum class ShareTarget(val id: String) {
    /**
     * Each id is a stable identifier, so keep the strings unchanged when renaming entries.
     */
    EMAIL("email"),
    WHATSAPP("whatsapp"),
    TELEGRAM("telegram"),
    X("x"),
    FACEBOOK("facebook"),
    REDDIT("reddit"),
    LINKEDIN("linkedin"),
}
