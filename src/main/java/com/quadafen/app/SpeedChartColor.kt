/*
 * Colours every value with the single primary colour given at construction.
 */
package com.quadafen.app

import androidx.compose.ui.graphics.Color

internal class SpeedChartColor(private val primary: Color) : (Float) -> Color {
    override fun invoke(value: Float): Color = primary
}
