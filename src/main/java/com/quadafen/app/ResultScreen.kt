/*
 * Turns a finished round into a result screen. resultLevel ranks the round, and that one level
 * picks the headline pair, the sound played once through fx.finale, and whether fireworks are
 * drawn. Below the headline, a card shows first-try percent, total time and time per task,
 * followed by any missed tasks with their answers and the reason each was missed. Three buttons
 * hand control back to the caller for another round, the settings or the progress view.
 */
package com.quadafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The finale level of a round: 2 for a perfect round, 1 from 80 %, 0 from 60 %, -1 below, on the
 * thresholds of AccuracyChartColor.
 */
internal fun resultLevel(round: RoundRecord): Int = when {
    // Perfect means every task scored and at least one task; a round with total 0 is never level 2
    // and falls through to the percent checks.
    round.total > 0 && round.score == round.total -> 2
    // The checks run in falling order and the first match wins: percent 80 gives 1, 79 gives 0 and
    // 59 gives -1.
    round.percent >= 80 -> 1
    round.percent >= 60 -> 0
    else -> -1
}

@Composable
fun ResultScreen(
    round: RoundRecord,
    fx: SoundFx,
    onRetry: () -> Unit,
    onChangeConfig: () -> Unit,
    onShowHistory: () -> Unit,
) {
    // Derived from round alone on each recomposition, so the same round always yields the same
    // level.
    val level = resultLevel(round)
    // Keyed on the round, so the finale plays once and not on every recomposition.
    LaunchedEffect(round) { fx.finale(level) }
    // Levels 2 and 1 share the great texts, and only the fireworks set a perfect round apart;
    // level -1 gets the practice texts.
    val (headline, subline) = when {
        level >= 1 -> R.string.result_headline_great to R.string.result_subline_great
        level == 0 -> R.string.result_headline_good to R.string.result_subline_good
        else -> R.string.result_headline_practice to R.string.result_subline_practice
    }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(headline),
                fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
            )
            // The subline string takes score and total as its format arguments, in that order.
            Text(stringResource(subline, round.score, round.total), fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                elevation = CardDefaults.cardElevation(0.dp),
            ) {
                Column(Modifier.padding(18.dp)) {
                    Text(stringResource(R.string.result_first_try_percent, round.percent), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // Durations are stored in milliseconds and formatted for the current locale
                    // before they are inserted.
                    Text(stringResource(R.string.result_total, formatDurationLocalized(round.durationMs)))
                    Text(stringResource(R.string.result_per_task, formatSecondsLocalized(round.avgTaskMs)))
                }
            }
            // Shown only when the round missed something; otherwise the card is followed directly
            // by the buttons.
            if (round.missed.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(stringResource(R.string.result_for_practice), fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
                round.missed.forEach { miss ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        // Each line pairs the task with its correct answer.
                        Text("${miss.text} = ${miss.answerText}", fontSize = 18.sp, modifier = Modifier.weight(1f))
                        // A timeout takes precedence over the attempt count. Otherwise attempts is
                        // passed twice: once to pick the plural form and once as the number in the
                        // text.
                        Text(
                            if (miss.timedOut) stringResource(R.string.result_time_expired)
                            else pluralStringResource(R.plurals.result_attempts, miss.attempts, miss.attempts),
                            color = wrongRed,
                        )
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text(stringResource(R.string.result_again), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = onChangeConfig, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_settings))
            }
            OutlinedButton(onClick = onShowHistory, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_progress))
            }
        }
        // Drawn after the Column inside the same Box, so the fireworks overlay the content instead
        // of pushing it down; shown for levels 1 and 2 only.
        if (level >= 1) Fireworks(Modifier.fillMaxSize(), count = 4)
    }
}
