/*
 * Checks the width breakpoints at 600 and 840, the height cut at 480 that wins over any width, and
 * the 840 width where list-detail starts.
 */
package com.talsatix.shared.layout

import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutClassTest {
    @Test
    fun breakpoints() {
        // Each pair of cases straddles one breakpoint by a single unit.
        assertEquals(LayoutClass.COMPACT, layoutClass(599f, 800f))
        assertEquals(LayoutClass.MEDIUM, layoutClass(600f, 800f))
        assertEquals(LayoutClass.MEDIUM, layoutClass(839f, 800f))
        assertEquals(LayoutClass.EXPANDED, layoutClass(840f, 800f))
        // A short window is compact-height whatever its width.
        assertEquals(LayoutClass.COMPACT_HEIGHT, layoutClass(900f, 479f))
        assertEquals(LayoutClass.EXPANDED, layoutClass(900f, 480f))
        assertFalse(listDetail(839.dp))
        assertTrue(listDetail(840.dp))
    }
}
