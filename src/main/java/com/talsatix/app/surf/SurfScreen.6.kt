package com.talsatix.app.surf

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.shared.catalog.waveIds
import kotlinx.coroutines.delay

@Composable
private fun rememberWaveSwipe(ui: SurfUi, changeWave: (String) -> Unit): WaveSwipeState {
    // Reduced motion turns off swipe animation.
    val animated = !LocalReducedMotion.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val gestures = WindowInsets.systemGestures
    val offset = remember { Animatable(0f) }
    // 切浪浮层：选中的浪名，0.7s 后清掉
    val chip = remember { mutableStateOf<String?>(null) }
    // 每次变更都重启 0.7s 倒计时；为 0 时不清浮层
    val chipTick = remember { mutableIntStateOf(0) }
    // The handler below is remembered once, and these State holders let its lambdas read the
    // current ui and changeWave instead of the first ones.
    val uiState = rememberUpdatedState(ui)
    val onChangeWave = rememberUpdatedState(changeWave)
    LaunchedEffect(chipTick.intValue) {
        if (chipTick.intValue == 0) return@LaunchedEffect
        // A new chipTick value cancels this wait and starts another, so the chip clears 700 ms
        // after the latest change, not the first.
        delay(700)
        chip.value = null
    }
    // Wave order is copied once and kept for as long as this composition lives.
    val ids = remember { waveIds().toList() }
    // handler 只建一次，回调经由 State 读最新值
    val handler = remember {
        WaveSwipeHandler(
            busy = { uiState.value.loading },
            leftPx = { gestures.getLeft(density, layoutDirection).toFloat() },
            rightPx = { gestures.getRight(density, layoutDirection).toFloat() },
            coverPx = { with(density) { 96.dp.toPx() } },
            settlePx = { with(density) { 600.dp.toPx() } },
            onDrag = { dx -> dragWave(chip, ids, scope, uiState, offset, dx) },
            onSwipe = { drag ->
                finishWaveSwipe(chip, scope, ids, haptic, chipTick, uiState, onChangeWave, offset, animated, drag)
            },
        )
    }
    // 步进入口：任一依赖变化就重建
    val step = remember(
        uiState, ids, haptic, onChangeWave, scope, offset,
    ) {
        { forward: Boolean ->
            stepWave(uiState, ids, haptic, chip, chipTick, scope, onChangeWave, offset, forward)
        }
    }
    return remember { WaveSwipeState(handler, offset, chip, step) }
}
