/*
 * Runs one quiz round as a Compose screen: it walks through the given tasks one at a time,
 * collects digits or Roman letters from an on-screen keypad, and checks each submission with the
 * task's acceptsInput. A feedback state gates everything: submit only works while it is NONE, and
 * a LaunchedEffect turns RIGHT into the next task (or the finished RoundRecord) after 1.5 s, and
 * WRONG back into an empty input after 1.2 s. Timing uses elapsedRealtime per task and per round,
 * and each correctly answered task appends one TaskResult. Wrong answers also shake the answer
 * box, play a sound and vibrate the phone. Back or the close button asks for confirmation before
 * quitting.
 */
package com.quadafen.app

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * timeLimits holds seconds per operation, as submit multiplies by 1000; a missing or non-positive
 * entry means no countdown. onFinished is called when the last task is answered correctly, and
 * onQuit only after the confirmation dialog.
 */
@Composable
internal fun QuizScreen(
    tasks: List<Task>,
    configLabel: String,
    helpOps: Set<Op>,
    timeLimits: Map<Op, Int>,
    sound: SoundFx,
    onFinished: (RoundRecord) -> Unit,
    onQuit: () -> Unit,
) {
    val context = LocalContext.current
    var index by remember { mutableIntStateOf(0) }
    var input by remember { mutableStateOf("") }
    // NONE accepts input; RIGHT and WRONG lock both keypads until the feedback effect below sets
    // it back to NONE.
    var feedback by remember { mutableStateOf(Feedback.NONE) }
    // Number of correct answers so far; each one triggers a firework burst.
    var stars by remember { mutableIntStateOf(0) }
    // Set when the countdown expires or an answer comes in after the limit;
    // stored with the task's result.
    var timedOutShown by remember { mutableStateOf(false) }
    var showQuitConfirm by remember { mutableStateOf(false) }

    // Per-round results — append-only while answering.
    val results = remember { mutableStateListOf<TaskResult>() }
    // Wall-clock start, stored in the RoundRecord; all durations use the monotonic elapsedRealtime
    // instead, so a change of the device clock cannot distort them.
    val roundStartedAt = remember { System.currentTimeMillis() }
    val roundStartElapsed = remember { SystemClock.elapsedRealtime() }
    // Per-task measurement state — reset when the next task is shown.
    var shownAt by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var firstSubmitAt by remember { mutableLongStateOf(0L) }
    var attempts by remember { mutableIntStateOf(0) }

    // tasks[index] throws on an empty list; index never reaches tasks.size, because the last task
    // ends the round instead of advancing.
    val task = tasks[index]

    // Back asks for confirmation instead of leaving the round.
    BackHandler { showQuitConfirm = true }

    // Wrong answer: a short horizontal shake of the answer box.
    val shake = remember { Animatable(0f) }
    // Restarts whenever feedback or index changes but animates only for WRONG: three swings to 1
    // and -1, then a return to 0, each 55 ms, so 385 ms in total.
    LaunchedEffect(feedback, index) {
        if (feedback != Feedback.WRONG) return@LaunchedEffect
        repeat(3) {
            shake.animateTo(1f, tween(55))
            shake.animateTo(-1f, tween(55))
        }
        shake.animateTo(0f, tween(55))
    }

    // Called by the check key of either keypad; it is ignored while feedback is showing or the
    // input is empty, so neither a repeated tap nor an empty box counts as an attempt.
    fun submit() {
        if (feedback != Feedback.NONE) return
        if (input.isEmpty()) return
        val nowT = SystemClock.elapsedRealtime()
        // Seconds to milliseconds, e.g. 10 gives 10000; a missing entry gives 0 and a negative one
        // is clamped to 0, both meaning no limit.
        val limit = (timeLimits[task.op] ?: 0).coerceAtLeast(0) * 1000L
        // Timed out if the countdown already expired or the limit has passed
        // by the clock at submit time.
        val timedOutNow = timedOutShown || (limit > 0 && nowT - shownAt >= limit)
        // The flag is sticky for this task, so a later correct answer is still stored as timed
        // out; e.g. shownAt 5000, nowT 15200 and limit 10000 give 10200 ≥ 10000, so the task is
        // timed out.
        if (timedOutNow) timedOutShown = true
        // Every accepted submission counts, wrong ones included; only the first one fixes
        // firstSubmitAt.
        attempts += 1
        if (attempts == 1) firstSubmitAt = nowT
        // Only a correct answer writes a result, so each answered task gets exactly one
        // TaskResult. The two durations after attempts are both measured from shownAt: shown at
        // 1000, first wrong submit at 4000 and correct at 9000 give 3000 and 8000.
        if (task.acceptsInput(input)) {
            // The task is complete the moment the answer is correct —
            // whatever it took.
            results += TaskResult(
                task.op,
                task.a,
                task.b,
                attempts,
                firstSubmitAt - shownAt,
                nowT - shownAt,
                timedOutNow,
            )
            sound.correct()
            stars += 1
            feedback = Feedback.RIGHT
        } else {
            // A wrong answer leaves attempts, firstSubmitAt and shownAt untouched, so the next try
            // keeps counting against the same task.
            sound.wrong()
            buzzPhone(context)
            feedback = Feedback.WRONG
        }
    }

    // After feedback: a right answer moves on (or ends the round), a wrong
    // one clears the input for another try.
    LaunchedEffect(feedback, index) {
        // Keyed on feedback and index, so it runs once per feedback change; the writes made inside
        // restart it, and the NONE branch then does nothing.
        when (feedback) {
            Feedback.RIGHT -> {
                // Equals the fireworks duration passed below; submit stays blocked meanwhile
                // because feedback is not NONE.
                delay(1500L)
                // On the last task the round ends with a copy of the results and the elapsed round
                // time; index is not advanced, so tasks[index] stays valid.
                if (index + 1 >= tasks.size) {
                    onFinished(
                        RoundRecord(
                            roundStartedAt,
                            SystemClock.elapsedRealtime() - roundStartElapsed,
                            configLabel,
                            results.toList(),
                        )
                    )
                } else {
                    // The per-task fields are reset before feedback goes back to NONE, so the
                    // keypad re-enables with a fresh timer, no attempts and a cleared timeout
                    // flag.
                    index += 1
                    input = ""
                    attempts = 0
                    timedOutShown = false
                    firstSubmitAt = 0L
                    shownAt = SystemClock.elapsedRealtime()
                    feedback = Feedback.NONE
                }
            }
            Feedback.WRONG -> {
                // Longer than the 385 ms shake, so the box is back at rest before the input
                // clears.
                delay(1200L)
                input = ""
                feedback = Feedback.NONE
            }
            Feedback.NONE -> Unit
        }
    }

    // Font sizes shrink with the text length so the task and the answer
    // stay on one line.
    val headline = MaterialTheme.colorScheme.onBackground
    // Roman task text uses five size steps and other tasks four; e.g. a 12-character Roman text
    // falls under > 11 and gets 24.sp, while a 6-character sum like "12 + 7" gets 56.sp.
    val taskFont: TextUnit = if (task.op == Op.ROMAN) {
        when {
            task.text.length > 13 -> 22.sp
            task.text.length > 11 -> 24.sp
            task.text.length > 9 -> 28.sp
            task.text.length > 7 -> 34.sp
            else -> 46.sp
        }
    } else {
        when {
            task.text.length > 10 -> 40.sp
            task.text.length > 8 -> 46.sp
            task.text.length > 6 -> 52.sp
            else -> 56.sp
        }
    }
    // Sized by the typed input, not by the task; e.g. 15 Roman letters give 14.sp and 6 digits
    // give 32.sp, which are the caps the two keypads enforce below.
    val answerFont: TextUnit = if (task.isRomanWrite) {
        when {
            input.length > 13 -> 14.sp
            input.length > 10 -> 18.sp
            input.length > 7 -> 24.sp
            input.length > 5 -> 30.sp
            else -> 42.sp
        }
    } else {
        when {
            input.length > 5 -> 32.sp
            input.length > 4 -> 38.sp
            else -> 46.sp
        }
    }
    val answerBorder = when (feedback) {
        Feedback.RIGHT -> correctGreen
        Feedback.WRONG -> wrongRed
        Feedback.NONE -> MaterialTheme.colorScheme.outline
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // Top bar: task progress, first-try stars and quit.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // index is zero-based, so the label receives index + 1 together with the total.
                Text(
                    stringResource(R.string.quiz_task_progress, index + 1, tasks.size),
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Counts only results marked firstTry, unlike stars, which counts every correct
                // answer.
                Text(
                    text = "★ ${results.count { it.firstTry }}",
                    color = sunYellow,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = { showQuitConfirm = true }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = stringResource(R.string.quiz_quit_title),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Counts the current task as reached: task 1 of 10 shows 0.1 and the last task shows
            // 1.0.
            LinearProgressIndicator(
                progress = { (index + 1) / tasks.size.toFloat() },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                color = MaterialTheme.colorScheme.primary,
            )
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Same lookup as in submit but without clamping; only a positive value shows
                    // the countdown.
                    val timeLimit = timeLimits[task.op] ?: 0
                    // Countdown only when this operation has a time limit.
                    if (timeLimit > 0) {
                        // Receives the task index, the limit, whether the answer is already right
                        // and the current timeout flag; the callback marks the task as timed out,
                        // and submit then records it.
                        TimePressureHelp(
                            index,
                            timeLimit,
                            feedback == Feedback.RIGHT,
                            timedOutShown,
                            { timedOutShown = true },
                            Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // Task text, centered on one line.
                    Text(
                        task.text, Modifier.fillMaxWidth(), color = headline,
                        fontSize = taskFont, fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center, maxLines = 1,
                    )
                    // Roman tasks: a hint whether to write or to read the numeral.
                    if (task.op == Op.ROMAN) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(
                                if (task.isRomanWrite) R.string.roman_hint_write
                                else R.string.roman_hint_read
                            ),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Counting help — only for addition and subtraction, and
                    // only when enabled for the operation.
                    if (task.op in helpOps && (task.op == Op.ADD || task.op == Op.SUB)) {
                        Spacer(Modifier.height(12.dp))
                        CountingHelp(task, Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(16.dp))
                    // Answer row: `=` and the answer box; a Roman task shows
                    // the box alone.
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        if (task.op != Op.ROMAN) {
                            Text(
                                "=",
                                fontSize = 44.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                            Spacer(Modifier.size(12.dp))
                        }
                        // shake.value stays between -1 and 1, so the box moves at most 10 dp to
                        // either side.
                        Box(
                            // Shakes sideways on a wrong answer; Roman answers
                            // get the full width.
                            Modifier
                                .offset(x = (shake.value * 10).dp)
                                .then(
                                    if (task.op == Op.ROMAN) Modifier.fillMaxWidth().height(84.dp)
                                    else Modifier.size(width = 180.dp, height = 84.dp)
                                )
                                .background(Color.White, RoundedCornerShape(18.dp))
                                .border(3.dp, answerBorder, RoundedCornerShape(18.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // An empty input shows a question mark in the outline color as a
                            // placeholder.
                            Text(
                                input.ifEmpty { "?" },
                                color = if (input.isEmpty()) MaterialTheme.colorScheme.outline
                                    else MaterialTheme.colorScheme.onSurface,
                                fontSize = answerFont,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                            )
                        }
                    }
                    // The feedback mark sits in a fixed slot under the answer;
                    // the slot is taller when no countdown or counting help
                    // takes room above.
                    val plain = timeLimit <= 0 && !(task.op in helpOps && (task.op == Op.ADD || task.op == Op.SUB))
                    // plain repeats the conditions for the countdown and the counting help above,
                    // so the two must change together; without either the spacer is 20 dp and the
                    // slot 72 dp, otherwise 8 dp and 48 dp.
                    Spacer(Modifier.height(if (plain) 20.dp else 8.dp))
                    Box(Modifier.height(if (plain) 72.dp else 48.dp), contentAlignment = Alignment.Center) {
                        when (feedback) {
                            Feedback.RIGHT -> Mark(Icons.Default.Check, correctGreen, stringResource(R.string.quiz_correct))
                            Feedback.WRONG -> Mark(Icons.Default.Close, wrongRed, stringResource(R.string.quiz_try_again))
                            Feedback.NONE -> Unit
                        }
                    }
                    // Writing a Roman numeral uses the numeral keypad, every
                    // other task the digit keypad.
                    if (task.isRomanWrite) {
                        // Letters are capped at 15, the length that the smallest answer font step
                        // (over 13) is sized for.
                        RomanKeypad(
                            enabled = feedback == Feedback.NONE,
                            onLetter = { if (input.length < 15) input += it },
                            onBackspace = { input = input.dropLast(1) },
                            onSubmit = ::submit,
                        )
                    } else {
                        // Both keypads are disabled while feedback shows; together with the guard
                        // in submit this keeps a single answer from being counted twice.
                        Keypad(
                            enabled = feedback == Feedback.NONE,
                            onDigit = { d ->
                                // At most six digits.
                                if (input.length < 6) input += d.toString()
                            },
                            onBackspace = { input = input.dropLast(1) },
                            onSubmit = ::submit,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        // Fireworks on every correct answer.
        if (feedback == Feedback.RIGHT) {
            // Drawn after the Column in the same Box, so the fireworks overlay the whole screen;
            // stars changes with each correct answer, and 1_500 equals the delay before the next
            // task.
            Fireworks(Modifier.fillMaxSize(), stars, 3, 1_500)
        }
    }

    // Opened by back or the close button; dismissing keeps the round going, and only the confirm
    // button calls onQuit, after closing the dialog.
    if (showQuitConfirm) {
        AlertDialog(
            onDismissRequest = { showQuitConfirm = false },
            confirmButton = {
                TextButton(onClick = { showQuitConfirm = false; onQuit() }) {
                    Text(stringResource(R.string.quiz_quit))
                }
            },
            dismissButton = {
                TextButton(onClick = { showQuitConfirm = false }) {
                    Text(stringResource(R.string.quiz_continue))
                }
            },
            title = { Text(stringResource(R.string.quiz_quit_title)) },
            text = { Text(stringResource(R.string.quiz_quit_body), textAlign = TextAlign.Center) },
        )
    }
}

/** Big check / cross icon with a label, shown as answer feedback. */
@Composable
private fun Mark(icon: ImageVector, color: Color, label: String) {
    // The icon has no content description because the label next to it already says the same.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(48.dp))
        Spacer(Modifier.size(8.dp))
        Text(label, color = color, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Backspace arrow; TalkBack reads the label instead of the glyph. */
@Composable
private fun BackspaceGlyph() {
    // Color.Unspecified lets the glyph take the content color that the enclosing Button provides,
    // including its disabled tint.
    val description = stringResource(R.string.quiz_backspace)
    // The glyph paints, TalkBack speaks the label only.
    Text(
        "←",
        color = Color.Unspecified,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clearAndSetSemantics { contentDescription = description },
    )
}

/** One keypad key: a rounded Material button. */
@Composable
private fun Key(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    container: Color = Color.White,
    content: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
) {
    // Fixed 62 dp height; only the container and content colors are overridden, so disabled keys
    // use the ButtonDefaults disabled colors.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(62.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp),
    ) { label() }
}

/** Digit keypad: 1–9, then ←, 0, ✓. */
@Composable
private fun Keypad(
    enabled: Boolean,
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    onSubmit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Every key takes weight 1f, so the three keys share each row's width evenly, and the last
        // row lines up with the digit rows.
        for (row in listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9))) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (d in row) {
                    Key(Modifier.weight(1f), enabled = enabled, onClick = { onDigit(d) }) {
                        Text("$d", color = Color.Unspecified, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Backspace and submit get their own container colors so they stand apart from the
            // digit keys.
            Key(Modifier.weight(1f), enabled = enabled, container = MaterialTheme.colorScheme.surfaceVariant, onClick = onBackspace) {
                BackspaceGlyph()
            }
            Key(Modifier.weight(1f), enabled = enabled, onClick = { onDigit(0) }) {
                Text("0", color = Color.Unspecified, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            Key(Modifier.weight(1f), enabled = enabled, container = correctGreen, content = Color.White, onClick = onSubmit) {
                Icon(Icons.Default.Check, contentDescription = stringResource(R.string.action_confirm), modifier = Modifier.size(30.dp))
            }
        }
    }
}

/** Roman numeral keypad: I V X / L C D, then M, ←, ✓. */
@Composable
private fun RomanKeypad(
    enabled: Boolean,
    onLetter: (String) -> Unit,
    onBackspace: () -> Unit,
    onSubmit: () -> Unit,
) {
    // The keypad only appends letters; whether the sequence is a valid numeral is left to
    // task.acceptsInput in submit.
    val rows = listOf(listOf("I", "V", "X"), listOf("L", "C", "D"))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for (row in rows) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                for (n in row) {
                    Key(Modifier.weight(1f), enabled = enabled, onClick = { onLetter(n) }) {
                        Text(n, color = Color.Unspecified, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // M opens the last row, so all seven numeral letters fit in three rows together with
            // backspace and submit.
            Key(Modifier.weight(1f), enabled = enabled, onClick = { onLetter("M") }) {
                Text("M", color = Color.Unspecified, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            Key(Modifier.weight(1f), enabled = enabled, container = MaterialTheme.colorScheme.surfaceVariant, onClick = onBackspace) {
                BackspaceGlyph()
            }
            Key(Modifier.weight(1f), enabled = enabled, container = correctGreen, content = Color.White, onClick = onSubmit) {
                Icon(Icons.Default.Check, contentDescription = stringResource(R.string.action_confirm), modifier = Modifier.size(30.dp))
            }
        }
    }
}

/**
 * The deprecated VIBRATOR_SERVICE lookup is used only below Android 12 (API 31, S); from S on, the
 * default vibrator comes from VibratorManager.
 */
@Suppress("DEPRECATION")
private fun buzzPhone(context: Context) {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // One 160 ms pulse at default amplitude; a null vibrator skips it, and runCatching discards
    // any exception, so a failed buzz never interrupts the wrong-answer flow.
    runCatching { vibrator?.vibrate(VibrationEffect.createOneShot(160, VibrationEffect.DEFAULT_AMPLITUDE)) }
}
