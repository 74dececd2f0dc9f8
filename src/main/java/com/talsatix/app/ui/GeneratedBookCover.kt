package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.BookCoverType
import com.talsatix.shared.catalog.bookCoverPalette
import com.talsatix.shared.theme.BookCoverColors
import kotlin.comparisons.maxOf

/**
 * A generated book cover for books that don't have an uploaded cover.
 *
 *  - A two-stop gradient picked from the shared palettes by the book's id and title.
 *  - A dark spine down the left edge.
 *  - Covers narrower than 48dp show only the title's initial, centered.
 *  - Larger covers show an accent bar and the title, fitted to the available width and capped
 *    at 3, 4 or 5 lines depending on size and aspect; covers at least 72dp wide also show the
 *    author when there is one.
 */
@Composable
fun GeneratedBookCover(
    title: String,
    author: String?,
    id: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = title,
) {
    val palette = BookCoverColors.palettes[bookCoverPalette(id, title)]
    val start = Color(palette.first)
    val end = Color(palette.second)
    val accent = Color(palette.third)
    val ink = Color(BookCoverColors.ink)
    val spine = Color(BookCoverColors.spine)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // clearAndSetSemantics hides the cover's children from accessibility services and exposes a
    // single node carrying the label; a null description leaves that node unlabelled.
    val semantics: Modifier =
        modifier.clearAndSetSemantics { contentDescription?.let { this.contentDescription = it } }

    BoxWithConstraints(
        modifier = semantics.background(Brush.linearGradient(listOf(start, end))),
    ) {
        val w = maxWidth
        // In an unbounded-height parent, such as a vertically scrolling list, maxHeight is
        // infinite, so the cover is treated as square. This keeps the vertical padding and the
        // aspect check below finite.
        val h = if (this.constraints.hasBoundedHeight) maxHeight else w

        // Small tiles collapse to a centered initial.
        val smallTile = w < 48.dp

        // Spine: a thin dark band down the left edge.
        Box(modifier = Modifier.fillMaxHeight().width(w * 0.05f).background(spine))

        // The spine is placed before this branch, so the initial-only tile still shows it.
        if (smallTile) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = tileInitial(title),
                    color = ink,
                    maxLines = 1,
                    style = BookCoverType.monogram(MaterialTheme.typography.titleMedium, w),
                )
            }
            return@BoxWithConstraints
        }

        val showAuthor = w >= 72.dp && !author.isNullOrBlank()

        // Accent bar, title and optional author, vertically centered right of the spine.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = w * 0.05f + w * 0.08f,
                    top = h * 0.08f,
                    end = w * 0.08f,
                    bottom = h * 0.08f,
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bar's height never drops below 1dp. At w = 48dp, 1.2% would be 0.576dp.
            Box(
                modifier = Modifier
                    .width(w * 0.25f)
                    .height(maxOf(1.dp, w * 0.012f))
                    .background(accent),
            )
            Spacer(Modifier.height(w * 0.05f))

            // The title style is fitted to the available width and line cap (see
            // BookCoverType.fittedTitle). Narrow covers get 3 lines, tall ones 5, the rest 4.
            val maxLines = when {
                // This is tested first, so a narrow cover stays at 3 lines even when it is tall.
                w < 96.dp -> 3       // medium
                // The ratio is unitless. A 120×180dp cover gives 1.5 and gets 5 lines. An
                // unbounded-height cover falls back to square (1.0) and gets 4.
                h / w >= 1.3f -> 5   // large / poster
                else -> 4
            }
            // The text width is w minus the spine (5%) and both side paddings (8% each), so 21% in
            // all. At w = 120dp that is 120 − 25.2 = 94.8dp, about 190px at density 2. The floor
            // of 1px keeps the measured width positive.
            val availableWidthPx = with(density) {
                (w - (w * 0.05f + w * 0.16f))
                    .roundToPx().coerceAtLeast(1)
            }
            val base = MaterialTheme.typography.titleMedium
            // The fitted style is recomputed only when one of these inputs changes, not on every
            // recomposition.
            val style = remember(title, w, h, maxLines, availableWidthPx, base) {
                BookCoverType.fittedTitle(
                    measurer = measurer,
                    text = title,
                    base = base,
                    w = w,
                    lines = maxLines,
                    widthPx = availableWidthPx,
                )
            }
            Text(
                text = title,
                style = style,
                color = ink,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Start,
            )

            if (showAuthor) {
                Spacer(Modifier.height(w * 0.04f))
                // showAuthor already excluded null and blank authors, so the non-null assertion
                // holds here.
                Text(
                    text = author!!,
                    style = BookCoverType.author(base, w),
                    color = accent,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
