package com.quadafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private val SparkColors = listOf(
    Color(0xFFFF5252), Color(0xFFFFD740), Color(0xFF69F0AE), Color(0xFF40C4FF),
    Color(0xFFFF9100), Color(0xFFB388FF), Color(0xFFFF4081),
)

/** Deterministic burst layout: the same [rnd] state gives the same bursts. */
private fun burstsOf(count: Int, rnd: Random): List<Burst> {
    // Bursts fire in sequence (not all at once); each grows, then fades.
    val n = count.coerceAtLeast(1)
    return List(n) { i ->
        val cx = 0.15f + rnd.nextFloat() * 0.7f
        val cy = 0.15f + rnd.nextFloat() * 0.5f
        // Starts spread over the first half of the timeline, plus up to 0.06 of jitter. With n = 3
        // they land near 0, 0.17 and 0.33.
        val begin = i * (0.5f / n) + rnd.nextFloat() * 0.06f
        // A late start plus a span of up to 0.70 can push begin + span past 1. That burst is still
        // fading when the timeline ends.
        val span = 0.45f + rnd.nextFloat() * 0.25f
        val sparks = List(30 + rnd.nextInt(16)) { Spark(
            angle = rnd.nextFloat() * 2f * PI.toFloat(),
            speed = 0.10f + rnd.nextFloat() * 0.22f,
            color = SparkColors[rnd.nextInt(SparkColors.size)],
            radiusDp = 5f + rnd.nextFloat() * 7f,
        ) }
        Burst(cx, cy, begin, span, sparks)
    }
}

/**
 * Canvas fireworks bursts, played once or repeated when [loop] is set.
 * Deterministic: the same [seed] draws the same fireworks.
 */
@Composable
fun Fireworks(
    modifier: Modifier = Modifier,
    seed: Int = 0,
    count: Int = 3,
    durationMillis: Int = 1400,
    loop: Boolean = false,
) {
    // Each repeat bumps the cycle so a fresh set of bursts is laid out.
    val cycle = remember { mutableIntStateOf(0) }
    val bursts = remember(cycle.intValue, seed, count) {
        // Mixing the cycle into the seed gives each loop repeat a new layout. Every repeat stays
        // reproducible for a given seed.
        burstsOf(count, Random(seed * 7919 + cycle.intValue * 104_729 + 13))
    }
    val fraction = remember { Animatable(0f) }
    LaunchedEffect(seed, loop, durationMillis) {
        fraction.snapTo(0f)
        do {
            fraction.animateTo(1f, tween(durationMillis, easing = LinearEasing))
            if (!loop) break
            cycle.intValue += 1
            fraction.snapTo(0f)
        } while (true)
    }

    Canvas(modifier) {
        val t = fraction.value
        val w = size.width
        val h = size.height
        // Travel scales by the shorter side so bursts stay round at any aspect ratio. The gravity
        // drop uses the height alone.
        val unit = minOf(w, h)
        bursts.forEach { burst ->
            val local = (t - burst.begin) / burst.span
            if (local <= 0f || local >= 1f) return@forEach    // not started / finished
            val ox = burst.cx * w
            val oy = burst.cy * h
            val fade = 1f - local
            // Brief flash at the burst point, then sparks.
            if (local < 0.16f) {
                val flash = (1f - local / 0.16f)
                drawCircle(
                    color = Color.White.copy(alpha = flash * 0.85f),
                    radius = 26.dp.toPx() * flash,
                    center = Offset(ox, oy),
                )
            }
            burst.sparks.forEach { s ->
                val travel = s.speed * local * (1.7f - 0.7f * local)   // ease out
                val x = ox + cos(s.angle) * travel * unit
                // Gravity pulls sparks down as they age.
                val y = oy + sin(s.angle) * travel * unit + (local * local) * h * 0.20f
                drawCircle(
                    color = s.color.copy(alpha = fade.coerceIn(0f, 1f)),
                    radius = (s.radiusDp * (1f - local * 0.3f)).dp.toPx(),
                    center = Offset(x, y),
                )
            }
        }
    }
}
