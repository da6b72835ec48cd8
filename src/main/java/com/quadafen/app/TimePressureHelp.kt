/*
 * Draws a countdown strip in which a hamster emoji slides toward a hole while a linear timer runs
 * from zero to one. A remembered progress animation drives the hamster's horizontal position and
 * the seconds label. A launched effect runs that timer and calls the timeout callback once it
 * finishes. Two state-driven animations react to the caller's flags: one closes the hole when
 * solved turns true, and one drops and fades the hamster when expired turns true.
 */
package com.quadafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.coerceAtLeast
import kotlin.math.ceil

/**
 * Traka s odbrojavanjem: hrčak putuje prema rupi dok ističe vrijeme. Kad je zadatak riješen,
 * rupa se zatvara; kad vrijeme istekne, hrčak pada i poziva se [onTimeout].
 */
@Composable
internal fun TimePressureHelp(
    key: Int,
    seconds: Int,
    solved: Boolean,
    expired: Boolean,
    onTimeout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on key, so a new key discards the old animation and starts again from 0.
    val progress = remember(key) { Animatable(0f) }
    // The running effect always reads the latest callback without being restarted when onTimeout
    // changes.
    val currentOnTimeout by rememberUpdatedState(onTimeout)
    val fall by animateFloatAsState(
        targetValue = if (expired) 1f else 0f,
        animationSpec = tween(durationMillis = 500),
        label = "komični pad",
    )
    val holeOpen by animateFloatAsState(
        targetValue = if (solved) 0f else 1f,
        animationSpec = tween(durationMillis = 380),
        label = "zatvaranje rupe",
    )
    // When solved turns true, the effect is relaunched and returns at once, and cancelling the old
    // coroutine freezes progress where it was. When seconds changes, the tween resumes from the
    // current value but with a fresh full duration.
    LaunchedEffect(key, seconds, solved) {
        if (solved || expired) return@LaunchedEffect
        // The value of seconds is clamped to at least 1, so 0 or a negative value still gives a
        // 1000 ms run; for example, 30 gives 30000 ms.
        progress.animateTo(
            1f,
            tween(durationMillis = seconds.coerceAtLeast(1) * 1_000, easing = LinearEasing),
        )
        // This is reached only if animateTo completes, because cancellation throws before this
        // point.
        currentOnTimeout()
    }

    BoxWithConstraints(
        modifier = modifier.height(62.dp),
    ) {
        val hamsterWidth = 62.dp
        val holeHeight = 11.dp
        // For example, a 300dp width gives 238dp of travel, and very narrow layouts still allow
        // 40dp.
        val maxTravel = (maxWidth - hamsterWidth).coerceAtLeast(40.dp)
        val offset = maxTravel * progress.value
        // Remaining seconds are rounded up. For example, with seconds = 10 and progress 0.55 it
        // shows 10 × 0.45 = 4.5, which becomes 5, and it reaches 0 only at the end.
        val left = ceil(seconds * (1f - progress.value)).toInt().coerceAtLeast(0)
        Canvas(modifier = Modifier.fillMaxSize()) {
            val ground = size.height * 0.68f
            drawLine(
                color = Color(0xFF8D6E63),
                start = Offset(12.dp.toPx(), ground),
                end = Offset(size.width - 10.dp.toPx(), ground),
                strokeWidth = 6.dp.toPx(),
                cap = StrokeCap.Round,
            )
            val holeX = size.width - 28.dp.toPx()
            // The oval stays centred on holeX as holeOpen shrinks. At 0.5 it is 19dp wide with its
            // left edge at holeX − 9.5dp.
            drawOval(
                color = Color(0xFF332B2B),
                topLeft = Offset(holeX - 19.dp.toPx() * holeOpen, ground - 4.dp.toPx()),
                size = Size(
                    width = 38.dp.toPx() * holeOpen,
                    height = holeHeight.toPx(),
                ),
            )
            if (solved) {
                drawLine(
                    color = Color(0xFF66BB6A),
                    start = Offset(holeX - 20.dp.toPx(), ground),
                    end = Offset(holeX + 20.dp.toPx(), ground),
                    strokeWidth = 7.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        Text(
            text = if (solved) {
                stringResource(R.string.time_pressure_solved)
            } else {
                pluralStringResource(R.plurals.time_pressure_seconds_remaining, left, left)
            },
            modifier = Modifier.align(Alignment.TopEnd),
            color = if (left <= 5 && !solved) wrongRed else MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // As fall goes from 0 to 1, the emoji drops from 14dp to 49dp and fades to 0.55 alpha.
        Text(
            text = if (expired) "💨" else "🐹",
            modifier = Modifier
                .offset(offset, (14 + fall * 35).dp)
                .size(38.dp)
                .alpha(if (expired) 1f - fall * 0.45f else 1f),
            fontSize = 27.sp,
        )
        if (expired) {
            Text(
                text = stringResource(R.string.time_pressure_expired),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = (-7).dp),
                color = wrongRed,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}
