package com.talsatix.app.clip

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.talsatix.shared.clip.ClipDeckEntry
import com.talsatix.shared.clip.ClipPage
import com.talsatix.ui.log.UiLog

// Enters the stories for the given code. Autoplay follows the reduce-motion setting; auto-advance
// is also held off while TalkBack is on.
@Composable
private fun storiesEffect(stories: ClipStories, reduced: Boolean, code: String, talkback: State<Boolean>) {
    // Both keys restart the effect, so toggling reduce-motion or TalkBack disposes the old session
    // and enters again with fresh flags. The code is not a key, so a new code alone does not
    // re-enter. The flags are set before enter so entering sees them.
    androidx.compose.runtime.DisposableEffect(reduced, talkback.value) {
        stories.autoPlay = !reduced
        stories.autoAdvance = !reduced && !talkback.value
        stories.enter(code)
        onDispose { StoriesDisposer(stories) }
    }
}

// Closes the stories with the given cause, then hands the exit to the host.
private fun closeStories(stories: ClipStories, onExit: (Any?) -> Unit, cause: ClipClose) {
    // The stories get the cause before the host leaves.
    stories.close(cause)
    onExit(null)
}

// Releases the share-sheet hold if one is active.
private fun releaseSheet(stories: ClipStories, sharing: androidx.compose.runtime.MutableState<Boolean>) {
    // Only a held sheet sends hold(false), so repeated calls release at most once per share.
    if (sharing.value) {
        sharing.value = false
        stories.hold(false, "SHEET")
    }
}

// Share opens the host's share sheet and holds progress while it is open.
private fun shareEntry(
    entry: ClipDeckEntry?,
    stories: ClipStories,
    onShareSite: (String, String) -> Unit,
    shareLabel: String,
    sharing: androidx.compose.runtime.MutableState<Boolean>,
) {
    entry?.code?.let { code ->
        UiLog.i("OcClips", "share code=$code")
        // The flag is set before holding so that releaseSheet can undo exactly this hold. A null
        // entry or code shares nothing.
        sharing.value = true
        stories.hold(true, "SHEET")
        onShareSite("/clip/$code", shareLabel)
    }
}

// Names the full-screen viewer as a pane for screen readers.
private fun Modifier.paneLabel(label: String) =
    semantics { paneTitle = label }

// Drag-to-dismiss: the viewer follows the vertical drag and fades out as it travels.
private fun Modifier.dragOffset(dragY: androidx.compose.runtime.MutableFloatState) = graphicsLayer {
    translationY = dragY.floatValue
    // Fades linearly until the drag covers 90% of the height. For a height of 1000, a drag of 450
    // gives 1 - 450/900 = 0.5 and 900 gives 0. An upward (negative) drag is clamped to 1.
    alpha = (1f - dragY.floatValue / (size.height * 0.9f)).coerceIn(0f, 1f)
}

// The stage backdrop: a vertical wash from the clip's tone down to the ground colour, with a
// soft radial glow high on the left.
private fun DrawScope.drawBackdrop(ground: Color, backdrop: State<Color>) {
    drawRect(
        brush = Brush.verticalGradient(
            listOf(backdrop.value, ground),
            startY = 0f,
            endY = size.height * 0.85f,
        )
    )
    drawRect(
        brush = Brush.radialGradient(
            listOf(backdrop.value.copy(alpha = 0.55f), Color.Transparent),
            center = Offset(size.width * 0.3f, size.height * 0.12f),
            radius = size.width,
        )
    )
}

// Dims a control that cannot act right now.
private fun Modifier.dimLayer() = graphicsLayer { alpha = 0.38f }

// Labels a dimmed control, marks it disabled and says why.
private fun Modifier.describeInert(label: String, reason: String) = semantics {
    contentDescription = label
    disabled()
    stateDescription = reason
}

// Exposes the stage's custom accessibility actions.
private fun Modifier.stageActions(actions: List<CustomAccessibilityAction>) =
    semantics { customActions = actions }

// The stage: artwork and text crossfade together as one StageData.
@Composable
private fun stageBox(entry: ClipDeckEntry?, page: ClipPage?, reduced: Boolean) = BoxWithConstraints {
    // Blank quote and speaker become null. The title falls back from page to entry to an empty
    // string.
    val d = StageData(
        code = entry?.code ?: "",
        quote = page?.quote?.takeIf(String::isNotBlank),
        title = page?.title ?: entry?.title ?: "",
        speaker = page?.speaker?.takeIf(String::isNotBlank),
        parentArtwork = page?.parentArtwork ?: entry?.artwork,
    )
    // One target value keeps artwork and text switching together. Reduced motion swaps instantly.
    Crossfade(targetState = d, animationSpec = if (reduced) snap() else tween(300), label = "stage") { s ->
        Stage(s, maxWidth, maxHeight)
    }
}

// Makes screen readers announce changes politely.
private fun Modifier.politeLive() = semantics { liveRegion = LiveRegionMode.Polite }
