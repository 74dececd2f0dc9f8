package com.talsatix.app.player

/** A labelled, selectable button and its click action. */
private class ExpandButton(val label: String, val selected: Boolean, val onClick: () -> Unit)
