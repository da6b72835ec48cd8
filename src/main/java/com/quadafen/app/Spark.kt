/*
 * Holds one spark's fixed direction angle, speed, color and radius in dp.
 */
package com.quadafen.app

import androidx.compose.ui.graphics.Color

internal class Spark(val angle: Float, val speed: Float, val color: Color, val radiusDp: Float)
