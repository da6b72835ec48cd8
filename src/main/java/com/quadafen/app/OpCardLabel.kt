/*
 * Shows a label as plain text at a fixed 12 sp size; the RowScope receiver means it can only be
 * called inside a Row.
 */
package com.quadafen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.OpCardLabel(label: String) {
    Text(
        text = label,
        fontSize = 12.sp,
    )
}
