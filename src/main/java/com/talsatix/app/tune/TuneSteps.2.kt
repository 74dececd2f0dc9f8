package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens

// Draws a row of dots filled up to the count, with a title and an optional line below.
@Composable
fun PickCount(
    count: Int,
    need: Int,
    title: String,
    line: String?,
    modifier: Modifier = Modifier,
) {
    val c = MaterialTheme.colorScheme
    // Traversal group, so screen readers visit the texts together.
    Row(
        modifier = modifier.semantics { isTraversalGroup = true },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dots are decorative; their semantics are cleared.
        Row(
            modifier = Modifier.clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per step of need; dot i is filled while i < count, so count 2 with need 5
            // fills two. A count above need fills every dot, and a need of zero or less draws
            // none.
            repeat(need) { i ->
                Box(
                    modifier = Modifier
                        .size(OcDimens.tuneDot)
                        .clip(CircleShape)
                        .background(if (i < count) c.primary else c.surfaceContainerHigh),
                )
            }
        }
        // Only these texts reach accessibility services, so the count is announced only if title
        // or line states it.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = c.onBackground)
            // A null line leaves out the second text entirely.
            if (line != null) {
                Text(line, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
            }
        }
    }
}
