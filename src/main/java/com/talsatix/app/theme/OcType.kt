package com.talsatix.app.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * The TalsaTix type system, computed in sp.
 *
 * **The text floor**: no slot of [ocTypography] is below [MIN_TEXT_SP] (13sp).
 */
internal const val MIN_TEXT_SP = 13f

/**
 * Line height is an absolute sp value, not a multiplier, so each slot carries its own leading,
 * e.g. bodySmall is 13sp on 18sp. Weight defaults to Normal, and no font family is set, so the
 * family falls back to the default. Sizes passed here must stay at or above MIN_TEXT_SP.
 * bodySmall, labelMedium and labelSmall already sit exactly on the 13sp floor, so none of them can
 * shrink.
 */
private fun slot(size: TextUnit, line: TextUnit, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontSize = size, fontWeight = weight, lineHeight = line)

/** A Material [Typography] standing in for the TalsaTix type ramp. */
fun ocTypography(): Typography = Typography(
    displayLarge   = slot(36.sp, 44.sp),
    displayMedium  = slot(32.sp, 40.sp),
    displaySmall   = slot(28.sp, 36.sp),
    headlineLarge  = slot(30.sp, 38.sp, FontWeight.SemiBold),
    headlineMedium = slot(28.sp, 36.sp, FontWeight.SemiBold),
    headlineSmall  = slot(26.sp, 34.sp, FontWeight.SemiBold),
    titleLarge     = slot(22.sp, 28.sp, FontWeight.SemiBold),
    titleMedium    = slot(17.sp, 24.sp, FontWeight.SemiBold),
    titleSmall     = slot(15.sp, 20.sp, FontWeight.Medium),
    bodyLarge      = slot(16.sp, 24.sp),
    bodyMedium     = slot(15.sp, 22.sp),
    bodySmall      = slot(13.sp, 18.sp),
    labelLarge     = slot(15.sp, 20.sp, FontWeight.Medium),
    labelMedium    = slot(13.sp, 18.sp, FontWeight.Medium),
    labelSmall     = slot(13.sp, 18.sp, FontWeight.Medium),
)

/** Every slot of the ramp, in Material order. */
internal fun Typography.allSlots(): List<TextStyle> = listOf(
    displayLarge, displayMedium, displaySmall,
    headlineLarge, headlineMedium, headlineSmall,
    titleLarge, titleMedium, titleSmall,
    bodyLarge, bodyMedium, bodySmall,
    labelLarge, labelMedium, labelSmall,
)

/** The text-first quote: centered italic serif at [sp], line height 1.15×. */
fun clipQuoteStyle(sp: Int): TextStyle = TextStyle(
    fontSize = sp.sp,
    fontStyle = FontStyle.Italic,
    fontFamily = FontFamily.Serif,
    textAlign = TextAlign.Center,
    lineHeight = (sp * 1.15f).sp,
)

/** The clip title block (bold, centered). */
fun clipTitleStyle(): TextStyle = TextStyle(
    fontSize = 28.sp,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
    lineHeight = 34.sp,
)

/** The clock role: the base style with tabular figures. */
fun clipTimeStyle(base: TextStyle): TextStyle =
    base.copy(fontFeatureSettings = "tnum")
