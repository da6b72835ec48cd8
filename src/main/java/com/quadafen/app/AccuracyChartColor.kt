/*
 * Maps a value to green at 80 or more, yellow from 60, else red.
 */
package com.quadafen.app

import androidx.compose.ui.graphics.Color

internal object AccuracyChartColor : (Float) -> Color {
    override fun invoke(value: Float): Color = if (value >= 80f) correctGreen else if (value >= 60f) sunYellow else wrongRed
}
