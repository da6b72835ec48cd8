/*
 * Holds an x and y offset in dp for placing a dot.
 */
package com.quadafen.app

import androidx.compose.ui.unit.Dp

internal data class Dot(val x: Dp, val y: Dp)
