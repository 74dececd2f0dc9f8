package com.talsatix.app.ui

// How a tap lands on a tab.
enum class TabTap { SELECT, POP, TOP }
