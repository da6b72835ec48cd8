/*
 * Draws an animated counting aid for a task: two tinted panels side by side with emoji dots in
 * five-column grids. One infinite transition drives a group progress from 0 to task.b. For
 * addition the b dots slide from the right panel to sit after the a dots on the left; otherwise
 * the last dots on the left slide right and fade. Each dot moves only during its own one-unit
 * slice of that progress, so the dots move one after another.
 */
package com.quadafen.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

private val HelpSymbols = listOf("🍬", "🍪", "🐥", "🔵", "🍓", "⭐", "🧁", "🐞")

@Composable
fun CountingHelp(task: Task, modifier: Modifier = Modifier) {
    // Keyed on task, so the emoji stays fixed across recompositions and changes only with the
    // task; the hash picks one of the eight symbols.
    val symbol = remember(task) { HelpSymbols[abs(task.hashCode()) % HelpSymbols.size] }
    val count = task.b.coerceAtLeast(0)
    // Each moving dot gets 320 ms, with at least one slot so the keyframe times stay ordered when
    // b is zero; for b = 3 this is 960 ms and the loop 3560 ms.
    val travelDuration = count.coerceAtLeast(1) * 320
    val loopDuration = 2600 + travelDuration
    val transition = rememberInfiniteTransition(label = "računaljka")
    val groupProgress by transition.animateFloat(
        initialValue = 0f,
        targetValue = count.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                // Progress holds at 0 for 1200 ms, climbs linearly to count, then holds about 1400
                // ms before restarting.
                durationMillis = loopDuration
                0f at 0
                0f at 1200
                count.toFloat() at 1200 + travelDuration using LinearEasing
                count.toFloat() at loopDuration - 1
            },
            repeatMode = RepeatMode.Restart,
        ),
        label = "spajanje",
    )
    Box(modifier.height(84.dp), contentAlignment = Alignment.TopCenter) {
        Box(
            Modifier
                .width(146.dp)
                .height(84.dp)
                .offset(x = (-78).dp)
                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = .72f), RoundedCornerShape(18.dp)),
        )
        Box(
            Modifier
                .width(146.dp)
                .height(84.dp)
                .offset(x = 78.dp)
                .background(MaterialTheme.colorScheme.secondaryContainer.copy(alpha = .72f), RoundedCornerShape(18.dp)),
        )
        if (task.op == Op.ADD) {
            repeat(task.a) { leftSlot(it).let { slot -> MovingSymbol(symbol, slot, slot, 0f) } }
            repeat(task.b) { index ->
                MovingSymbol(symbol, rightSlot(index), leftSlot(task.a + index), itemProgress(groupProgress, index))
            }
        } else {
            // With a = 5 and b = 2, indices 0 to 2 stay and indices 3 and 4 move to right slots 0
            // and 1; when b exceeds a, every dot moves.
            val stayingOnLeft = (task.a - task.b).coerceAtLeast(0)
            repeat(task.a) { index ->
                if (index < stayingOnLeft) {
                    MovingSymbol(symbol, leftSlot(index), leftSlot(index), 0f)
                } else {
                    val moveIndex = index - stayingOnLeft
                    MovingSymbol(symbol, leftSlot(index), rightSlot(moveIndex), itemProgress(groupProgress, moveIndex), true)
                }
            }
        }
    }
}

/**
 * At a group progress of 1.4, dot 0 is done (1), dot 1 is at 0.4 and dot 2 has not started (0).
 */
fun itemProgress(groupProgress: Float, index: Int) = (groupProgress - index).coerceIn(0f, 1f)

private fun leftSlot(index: Int) = slot(index, -136)
private fun rightSlot(index: Int) = slot(index, 20)

/**
 * Index 7 in the left panel lands at column 2, row 1, that is x = -86 dp, y = 22 dp.
 */
private fun slot(index: Int, startX: Int): Dot {
    val column = index % 5
    val row = index / 5
    return Dot((startX + column * 25).dp, (3 + row * 19).dp)
}

@Composable
private fun MovingSymbol(symbol: String, from: Dot, to: Dot, progress: Float, fadeOut: Boolean = false) {
    // Smoothstep, 3p² − 2p³: keeps 0 and 1 fixed, maps 0.5 to 0.5 and slows the start and end of
    // each move.
    val eased = progress * progress * (3f - 2f * progress)
    val x = from.x + (to.x - from.x) * eased
    val y = from.y + (to.y - from.y) * eased
    Text(symbol, Modifier.offset(x, y).alpha(itemAlpha(eased, fadeOut)), fontSize = 18.sp)
}

/**
 * Subtraction dots fade as they travel and are invisible on arrival; all others stay opaque.
 */
fun itemAlpha(progress: Float, fadeOut: Boolean) = if (fadeOut) 1f - progress.coerceIn(0f, 1f) else 1f
