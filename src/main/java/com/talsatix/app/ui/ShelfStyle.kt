package com.talsatix.app.ui

import androidx.compose.ui.Modifier

// Layout options for a shelf. [wheel] wraps a modifier with wheel handling; by default it
// returns the modifier unchanged.
class ShelfStyle(
  val fit: Boolean,
  val wheel: (Modifier, open: (Int) -> Unit, claim: (Float) -> Unit) -> Modifier = { m, _, _ -> m },
) {
  // Not fitted, with the default wheel that returns the modifier unchanged.
  companion object { val Peek = ShelfStyle(false) }
}
