/*
 * Draws a profile's round history in Compose. The header row has back and, when there are rounds,
 * delete. Below it is either an empty-state message or a lazy list of card items followed by one
 * row per round, newest first. Deleting goes through a confirmation dialog whose confirm button
 * calls onClear. The card functions share the HistoryCard frame, and the trend and both charts
 * show the last CHART_ROUNDS rounds by start time, oldest first.
 */
package com.quadafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

/** Rounds shown in the trend and the two charts, the newest last. */
private const val CHART_ROUNDS = 12

@Composable
fun HistoryScreen(
    profile: Profile,
    records: List<RoundRecord>,
    onBack: () -> Unit,
    onClear: () -> Unit,
) {
    // This flag alone controls the dialog at the end. Being remembered, it survives recomposition
    // but is lost when the screen leaves composition.
    var confirmClear by remember { mutableStateOf(false) }
    // System back calls onBack, the same as the header button.
    BackHandler { onBack() }
    // Newest round first in the list of every round.
    val rounds = remember(records) { records.sortedByDescending { it.startedAt } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            Text("${profile.avatar} ${profile.name}", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Delete is shown only when there is something to clear.
            if (records.isNotEmpty()) {
                TextButton(onClick = { confirmClear = true }) { Text(stringResource(R.string.action_delete), color = wrongRed) }
            }
        }
        // An empty history shows a centred title and body in place of the list.
        if (records.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.history_empty_title), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.history_empty_body), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each card item is built from records as given; only the per-round rows below use
                // the sorted list.
                item { with(SummaryCardItem(records)) { invoke() } }
                item { with(TrendCardItem(records)) { invoke() } }
                item { with(AccuracyCardItem(records)) { invoke() } }
                item { with(SpeedCardItem(records)) { invoke() } }
                item { with(OpStatsCardItem(records)) { invoke() } }
                item { with(HardestCardItem(records)) { invoke() } }
                item { Text(stringResource(R.string.history_all_rounds), fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                // Rows index into rounds, so row 0 is the newest round. Every row has the same
                // content type, so their layouts can be reused for one another.
                items(
                    count = rounds.size,
                    // Equal start times are told apart by identity, since a key must be unique.
                    key = ItemKeyFunction({ "${it.startedAt}-${System.identityHashCode(it)}" }, rounds),
                    contentType = ItemContentTypeFunction({ "round" }, rounds),
                ) { index -> with(RoundItemContent(rounds)) { invoke(index) } }
            }
        }
    }
    // The dialog sits outside the Column, so it shows over either layout. Dismissing and both
    // buttons clear the flag, and only confirm then calls onClear.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(stringResource(R.string.history_clear_title)) },
            text = { Text(stringResource(R.string.history_clear_body)) },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onClear() }) { Text(stringResource(R.string.action_delete), color = wrongRed) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/**
 * A white card frame with a bold title, an optional muted subtitle and the caller's content,
 * stacked 6 dp apart. A null subtitle takes up no space.
 */
@Composable
private fun HistoryCard(title: String, subtitle: String? = null, content: @Composable () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            subtitle?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            content()
        }
    }
}

/**
 * Shows the value above the label, centred; callers pass weight(1f) so the metrics share a row
 * equally.
 */
@Composable
private fun Metric(label: String, value: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
        Text(label, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Pools every task result from every round. The first-try share is a whole percent rounded down: 7
 * of 9 gives 700 / 9 = 77. Time per task is the mean of totalMs. With no results both values are
 * 0, which avoids dividing by zero.
 */
@Composable
fun SummaryCard(rounds: List<RoundRecord>) {
    val results = rounds.flatMap { it.results }
    val firstTry = if (results.isNotEmpty()) results.count { it.firstTry } * 100 / results.size else 0
    val perTask = if (results.isNotEmpty()) results.sumOf { it.totalMs } / results.size else 0L
    HistoryCard(stringResource(R.string.history_accuracy)) {
        Row(Modifier.fillMaxWidth()) {
            Metric(stringResource(R.string.history_metric_rounds), rounds.size.toString(), Modifier.weight(1f))
            Metric(stringResource(R.string.history_metric_tasks), results.size.toString(), Modifier.weight(1f))
            Metric(stringResource(R.string.history_metric_first_try), "$firstTry %", Modifier.weight(1f))
            Metric(stringResource(R.string.history_metric_per_task), formatSecondsLocalized(perTask), Modifier.weight(1f))
        }
    }
}

@Composable
fun TrendCard(rounds: List<RoundRecord>) {
    // Sorted by start time and cut to the last CHART_ROUNDS, so the text runs from oldest to
    // newest; with five rounds, all five show.
    val recent = rounds.sortedBy { it.startedAt }.takeLast(CHART_ROUNDS)
    // recent.size serves as both the plural selector and the format argument of the subtitle.
    HistoryCard(
        stringResource(R.string.history_trend_title),
        pluralStringResource(R.plurals.history_trend_subtitle, recent.size, recent.size),
    ) {
        // Renders as, for example, "70 % → 85 % → 90 %".
        Text(recent.joinToString(" → ") { "${it.percent} %" }, fontSize = 15.sp)
        Text(stringResource(R.string.history_older_newer), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Bars of the given values, the tallest filling the chart; guide draws a line at that value. */
@Composable
private fun BarChart(values: List<Float>, max: Float, color: (Float) -> Color, guide: Float? = null) {
    // Bars sit in a 120 dp box, aligned to the bottom, with equal weights and 4 dp gaps.
    Box(Modifier.fillMaxWidth().height(120.dp)) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            // Each bar's height is value / max clamped to 0.02..1. With max 100, a value of 0
            // still shows as a 2 % stub, and 120 is capped at full height.
            values.forEach { value ->
                Box(
                    Modifier.weight(1f)
                        .fillMaxHeight((value / max).coerceIn(0.02f, 1f))
                        .background(color(value), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                )
            }
        }
        // Two weighted spacers place the line: guide 80 with max 100 gives weights 0.2 above and
        // 0.8 below, so the line sits 80 % of the way up. Each weight is kept at 0.001 or more
        // because Compose rejects a weight that is not positive, which would happen at guide 0 or
        // guide equal to max.
        guide?.let {
            Column(Modifier.fillMaxSize()) {
                Spacer(Modifier.weight((1f - it / max).coerceAtLeast(0.001f)))
                Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
                Spacer(Modifier.weight((it / max).coerceAtLeast(0.001f)))
            }
        }
    }
}

/**
 * Draws percent bars on a fixed 0 to 100 scale with a guide line at 80; AccuracyChartColor picks
 * each bar's colour from its value.
 */
@Composable
fun AccuracyChartCard(rounds: List<RoundRecord>) {
    val recent = rounds.sortedBy { it.startedAt }.takeLast(CHART_ROUNDS)
    HistoryCard(stringResource(R.string.history_accuracy_chart), stringResource(R.string.history_guide_80)) {
        BarChart(recent.map { it.percent.toFloat() }, 100f, AccuracyChartColor, guide = 80f)
        Text(stringResource(R.string.history_older_newer), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun SpeedChartCard(rounds: List<RoundRecord>) {
    val recent = rounds.sortedBy { it.startedAt }.takeLast(CHART_ROUNDS)
    // The slowest average among the shown rounds sets the scale, so its bar fills the chart:
    // averages of 4000 and 2000 ms give full and half height. The scale is held at 1 or more, so
    // an empty list or all-zero averages never divide by zero.
    val tallest = recent.maxOfOrNull { it.avgTaskMs } ?: 0L
    HistoryCard(stringResource(R.string.history_speed_chart), stringResource(R.string.history_lower_faster)) {
        BarChart(recent.map { it.avgTaskMs.toFloat() }, tallest.coerceAtLeast(1L).toFloat(), SpeedChartColor(MaterialTheme.colorScheme.primary))
        Text(stringResource(R.string.history_tallest_bar, formatSecondsLocalized(tallest)), fontSize = 12.sp)
    }
}

/**
 * Draws one block per opStats entry, in its order. Each block shows the symbol and label with the
 * accuracy coloured as the chart bars are, then the count, accuracy and mean total time, then the
 * mean thinking time.
 */
@Composable
fun OpStatsCard(rounds: List<RoundRecord>) {
    HistoryCard(stringResource(R.string.history_by_operation)) {
        opStats(rounds).forEach { stats ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OpCardLabel("${stats.op.symbol} ${localizedOperationLabel(stats.op)}")
                Spacer(Modifier.weight(1f))
                Text("${stats.accuracy} %", fontWeight = FontWeight.Bold, color = AccuracyChartColor(stats.accuracy.toFloat()))
            }
            Text(
                stringResource(R.string.history_operation_subtitle, stats.count, stats.accuracy, formatSecondsLocalized(stats.avgTotalMs)),
                fontSize = 13.sp,
            )
            Text(stringResource(R.string.history_thinking, formatSecondsLocalized(stats.avgThinkMs)), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun HardestCard(rounds: List<RoundRecord>) {
    val hardest = hardestTasks(rounds)
    // With no hardest tasks nothing is drawn, not even the card frame.
    if (hardest.isEmpty()) return
    HistoryCard(stringResource(R.string.history_hardest), stringResource(R.string.history_hardest_subtitle)) {
        hardest.forEach { task ->
            Row {
                Text("${task.text} = ${task.answerText}", fontSize = 16.sp, modifier = Modifier.weight(1f))
                // A task that was missed shows its miss count in red; a task never missed shows
                // its mean thinking time instead.
                if (task.missed > 0) Text(pluralStringResource(R.plurals.history_misses, task.missed, task.missed), color = wrongRed)
                else Text(formatSecondsLocalized(task.avgThinkMs))
            }
        }
    }
}

@Composable
fun RoundCard(record: RoundRecord) {
    // startedAt is read as epoch milliseconds and shown in the default locale's short date and
    // time style; the round's config label is the subtitle.
    val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(record.startedAt))
    HistoryCard(date, record.configLabel) {
        Row {
            // Shows the score over the total, with the total's plural form taken from resources.
            Text(
                "${record.score} / ${pluralStringResource(R.plurals.history_task_count, record.total, record.total)}",
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text("${record.percent} %", color = AccuracyChartColor(record.percent.toFloat()), fontWeight = FontWeight.Bold)
        }
        Text(
            stringResource(R.string.history_round_timing, formatDurationLocalized(record.durationMs), formatSecondsLocalized(record.avgTaskMs)),
            fontSize = 13.sp,
        )
        // The missed line shows only when some task was missed, and it lists each missed task's
        // text.
        if (record.missed.isNotEmpty()) {
            Text(stringResource(R.string.history_missed, record.missed.joinToString(", ") { it.text }), fontSize = 13.sp, color = wrongRed)
        }
    }
}
