/*
 * Three constants, HERO, LIST and EPISODE, with no fields or methods.
 */
package com.talsatix.app.show

enum class ShowPlayFrom { HERO, LIST, EPISODE }
