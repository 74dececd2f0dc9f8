/*
 * Lists the benefits of joining, and each constant pairs an icon with title and body string keys.
 * Nothing else is stored, and the declaration order is the order that entries and values() return.
 */
package com.talsatix.app.ui

import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr

/**
 * Mensajes de valor por beneficio de join: icono, título y cuerpo.
 */
enum class JoinBenefit(val icon: OcIcon, val title: OcStr, val body: OcStr) {
    FAVORITES(OcIcon.heart, OcStr.join_benefit_favorites_title, OcStr.join_benefit_favorites_body),
    FOLLOW(OcIcon.bell, OcStr.join_benefit_follow_title, OcStr.join_benefit_follow_body),
    LIBRARY(OcIcon.library, OcStr.join_benefit_library_title, OcStr.join_benefit_library_body),
    PROGRESS(OcIcon.clock, OcStr.join_benefit_progress_title, OcStr.join_benefit_progress_body),
    HISTORY(OcIcon.history, OcStr.join_benefit_history_title, OcStr.join_benefit_history_body),
}
