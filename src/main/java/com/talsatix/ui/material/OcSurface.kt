/*
 * Names the four surfaces whose materials and native bars are resolved.
 */
package com.talsatix.ui.material

enum class OcSurface { TopBar, TabBar, Sheet, Scrim }
