/*
 * Draws a round close button for a sheet that calls onClose when clicked. One remembered
 * interaction source is passed to both hoverable and ocClickable, and its hover and press states
 * drive three 120 ms animations. Those animations set the circle's background colour, its scale
 * and the icon tint.
 */
package com.talsatix.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

@Composable
fun SheetCloseButton(
    label: String,
    testId: String,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // remember keeps one source across recompositions, so hover and press flags persist rather
    // than resetting on every frame.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val containerColor by animateColorAsState(
        targetValue = when {
            // The when checks press before hover, so a hovered and pressed button takes this
            // branch; compositing the 22% onSurface overlay onto surfaceContainerHigh yields an
            // opaque colour.
            pressed -> colors.onSurface.copy(alpha = .22f)
                .compositeOver(colors.surfaceContainerHigh)

            hovered -> colors.surfaceContainerHighest
            else -> colors.surfaceContainerHigh
        },
        animationSpec = tween(120),
    )
    // Grows only while hovered and not pressed, so pressing drops back to 1; the 32 dp circle
    // draws at about 34.6 dp at 1.08.
    val iconScale by animateFloatAsState(
        targetValue = if (hovered && !pressed) 1.08f else 1f,
        animationSpec = tween(120),
    )
    // Hover or press brightens the tint from onSurfaceVariant to onSurface.
    val iconTint by animateColorAsState(
        targetValue = if (hovered || pressed) colors.onSurface else colors.onSurfaceVariant,
        animationSpec = tween(120),
    )

    Box(
        modifier = modifier
            .padding(horizontal = 8.dp)
            .hoverable(interactionSource = interactionSource)
            .ocClickable(
                label = label,
                role = Role.Button,
                interaction = interactionSource,
                onClick = onClose,
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .ocTestId(testId),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .graphicsLayer {
                    // Scaling in graphicsLayer affects drawing only, so the layout stays 32 dp and
                    // neighbouring content does not shift.
                    scaleX = iconScale
                    scaleY = iconScale
                }
                .clip(CircleShape)
                .background(containerColor),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own; the label and Role.Button are given to
            // ocClickable on the outer Box.
            Icon(
                painter = ocIcon(OcIcon.close),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = iconTint,
            )
        }
    }
}
