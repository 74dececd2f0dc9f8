package com.talsatix.app.book

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.ExpandableText
import com.talsatix.shared.catalog.BookPage
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Rounded track filled from the start to [fraction], clamped to 0..1. */
@Composable
private fun Track(fraction: Float, height: Dp, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    // Clipping before the background rounds the ends of both the track and the inner fill.
    Box(
        modifier
            .height(height)
            .clip(CircleShape)
            .background(c.outlineVariant),
    ) {
        // Clamped fill, so 0.25 covers a quarter of the track and 1.3 draws it full rather than
        // overflowing.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .background(c.tertiary),
        )
    }
}

@Composable
fun BookAbout(book: BookPage) {
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(ocString(OcStr.book_about))
        // With a null description only the heading shows; otherwise the text starts collapsed to
        // four lines.
        book.description?.let { ExpandableText(it, collapsedLines = 4, moreLabel = ocString(OcStr.show_read_more), lessLabel = ocString(OcStr.show_show_less)) }
    }
}
