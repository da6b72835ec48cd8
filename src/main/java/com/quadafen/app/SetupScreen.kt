/*
 * Builds the practice setup screen as a stateless Compose layout. Every value shown comes from the
 * passed profile and settings, and every edit goes back up as a whole new Settings through
 * onSettingsChange, so the caller must store it and recompose before the change appears.
 * SetupScreen stacks a profile bar, navigation buttons, one OpCard per Op entry, a global task
 * count and a start button. OpCard edits one operation and hands back a copied OpConfig, which
 * SetupScreen merges into the configs map. NumberField keeps its own text so that typing can be
 * filtered to digits before an Int is passed on.
 */
package com.quadafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the full setup page. Navigation callbacks go straight to buttons, while edits are turned
 * into a copied Settings and sent through onSettingsChange, since nothing here holds settings
 * state.
 */
@Composable
fun SetupScreen(
    profile: Profile,
    settings: Settings,
    onSettingsChange: (Settings) -> Unit,
    onStart: () -> Unit,
    onHistory: () -> Unit,
    onSwitchProfile: () -> Unit,
    onWebModules: () -> Unit,
) {
    // The column scrolls vertically because the stacked cards and buttons can be taller than the
    // screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        // Profile bar
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            // The weight on the name text pushes the switch-profile button to the right edge and
            // gives the name whatever width is left.
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(profile.avatar, fontSize = 30.sp)
                Spacer(Modifier.size(10.dp))
                Text(profile.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = onSwitchProfile) { Text("👤 Palitan") }
            }
        }
        Spacer(Modifier.height(16.dp))

        // Header
        Text(
            stringResource(R.string.app_name),
            fontSize = 36.sp, fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            stringResource(R.string.setup_subtitle),
            fontSize = 16.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onWebModules,
            modifier = Modifier.fillMaxWidth().height(54.dp),
        ) { Text("🧮 \u200eModules — ready to use\u200e", fontSize = 16.sp) }
        Spacer(Modifier.height(16.dp))

        // Five operation cards
        Op.entries.forEach { op ->
            val config = settings.configs.getValue(op)
            // getValue throws NoSuchElementException if settings.configs has no entry for an op,
            // so the map must hold every Op entry. Adding a pair to the map yields a new map with
            // only this op's key overwritten, so changing the ADD card leaves every other config
            // as it was.
            OpCard(op, config) { newConfig ->
                onSettingsChange(settings.copy(configs = settings.configs + (op to newConfig)))
            }
            Spacer(Modifier.height(12.dp))
        }

        Spacer(Modifier.height(4.dp))

        // Global: number of tasks
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.setup_task_count),
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Uses NumberField's default of three digits, so the count can range from 0 to
                // 999. Typing 0 is stored as 0 and only disables the start button through
                // canStart.
                NumberField(stringResource(R.string.setup_total), settings.count, { onSettingsChange(settings.copy(count = it)) }, modifier = Modifier.size(110.dp, 62.dp))
            }
        }

        Spacer(Modifier.height(24.dp))

        // Start needs at least one enabled operation and a positive count. For example, with
        // addition on but the count typed as 0, the button stays disabled.
        val canStart = settings.anyEnabled && settings.count > 0
        Button(
            onClick = onStart,
            enabled = canStart,
            modifier = Modifier.fillMaxWidth().height(64.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        ) {
            Text(stringResource(R.string.setup_start), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // The hint appears only when no operation is enabled. A zero count disables the button
        // without any message.
        if (!settings.anyEnabled) {
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.setup_enable_operation),
                color = wrongRed, fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onHistory, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(stringResource(R.string.action_progress), fontSize = 18.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Shows one operation's card. The header switch is always visible, and the limit fields, mode
 * buttons and timer controls appear only while config.enabled is true. Every edit reports
 * config.copy with one field changed.
 */
@Composable
private fun OpCard(op: Op, config: OpConfig, onChange: (OpConfig) -> Unit) {
    // Disabled cards are flat and tinted with surfaceVariant so they stand apart from the raised
    // white enabled cards.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (config.enabled)
                Color.White else MaterialTheme.colorScheme.surfaceVariant,
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (config.enabled) 3.dp else 0.dp,
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    op.symbol,
                    fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(44.dp, 40.dp),
                )
                Text(
                    localizedOperationLabel(op),
                    modifier = Modifier.weight(1f),
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                )
                // Only the enabled flag changes, and the limits stay in the copied config.
                // Switching an operation back on therefore shows the limits it had before.
                Switch(checked = config.enabled, onCheckedChange = { onChange(config.copy(enabled = it)) })
            }
            if (config.enabled) {
                Spacer(Modifier.height(12.dp))
                // ROMAN gets one limit field clamped to 1..3999 with up to four digits. Typing
                // 5000 is stored as 3999, and typing 0 is stored as 1.
                if (op == Op.ROMAN) {
                    NumberField(
                        operationXLabel(op), config.maxX,
                        { onChange(config.copy(maxX = it.coerceIn(1, 3999))) },
                        maxDigits = 4,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.roman_direction), fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // The highlighted button is the one whose mode equals config.romanMode. A
                        // click reports a copy with the new mode, and the highlight moves after
                        // the parent recomposes.
                        listOf(
                            RomanMode.READ to stringResource(R.string.roman_read),
                            RomanMode.WRITE to stringResource(R.string.roman_write),
                            RomanMode.MIXED to stringResource(R.string.roman_mixed),
                        ).forEach { (mode, label) ->
                            OutlinedButton(
                                onClick = { onChange(config.copy(romanMode = mode)) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (config.romanMode == mode)
                                        MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                ),
                            ) { Text(label) }
                        }
                    }
                    Text(
                        stringResource(R.string.roman_direction_help),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                } else {
                    // Other operations get two limits that are passed through unclamped, so 0 can
                    // be stored for either.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        NumberField(
                            operationXLabel(op), config.maxX,
                            { onChange(config.copy(maxX = it)) },
                            modifier = Modifier.weight(1f),
                        )
                        NumberField(
                            operationYLabel(op), config.maxY,
                            { onChange(config.copy(maxY = it)) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Only addition shows the sum cap field, with an explanatory text beside it.
                if (op == Op.ADD) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NumberField(
                            stringResource(R.string.setup_max_sum), config.maxSum,
                            { onChange(config.copy(maxSum = it)) },
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            stringResource(R.string.setup_no_limit),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
                // The visual-help switch is shown only for addition and subtraction.
                if (op == Op.ADD || op == Op.SUB) {
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(
                            checked = config.visualHelp,
                            onCheckedChange = { onChange(config.copy(visualHelp = it)) },
                        )
                        Spacer(Modifier.size(10.dp))
                        Column {
                            Text(stringResource(R.string.setup_visual_help), fontWeight = FontWeight.SemiBold)
                            Text(
                                stringResource(R.string.setup_visual_help_detail),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Whether the timer is on is not stored separately. timePressureSeconds of 0 means
                // off and any positive value means on. Turning it on always sets 20 seconds, so a
                // custom value is lost when the switch goes off and back on.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = config.timePressureSeconds > 0,
                        onCheckedChange = {
                            onChange(config.copy(timePressureSeconds = if (it) 20 else 0))
                        },
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(
                        stringResource(R.string.setup_time_race),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (config.timePressureSeconds > 0) {
                        // Shown only while the timer is on. coerceAtLeast(1) means typing 0 stores
                        // 1, which keeps the timer on. Turning it off is left to the switch.
                        NumberField(
                            stringResource(R.string.setup_seconds),
                            config.timePressureSeconds,
                            { onChange(config.copy(timePressureSeconds = it.coerceAtLeast(1))) },
                            modifier = Modifier.size(104.dp, 62.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it must list every Op entry. Adding an Op breaks compilation
 * until it gets a label resource here.
 */
@Composable
fun localizedOperationLabel(op: Op): String {
    val resource = when (op) {
        Op.ADD -> R.string.operation_add
        Op.SUB -> R.string.operation_subtract
        Op.MUL -> R.string.operation_multiply
        Op.DIV -> R.string.operation_divide
        Op.ROMAN -> R.string.operation_roman
    }
    return stringResource(resource)
}

/**
 * Division and Roman get their own first-field labels, and every other operation shares the
 * generic one.
 */
@Composable
private fun operationXLabel(op: Op): String {
    val resource = when (op) {
        Op.DIV -> R.string.operation_dividend_max
        Op.ROMAN -> R.string.operation_largest_number
        else -> R.string.operation_max_x
    }
    return stringResource(resource)
}

/**
 * Only division gets its own label for the second limit. ROMAN never shows a second field, so its
 * label here goes unused.
 */
@Composable
private fun operationYLabel(op: Op): String =
    stringResource(if (op == Op.DIV) R.string.operation_divisor_max else R.string.operation_max_y)

/**
 * Integer input field that accepts digits only, up to maxDigits characters (three by default). It
 * reports a number only when the filtered text parses.
 */
@Composable
private fun NumberField(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
    maxDigits: Int = 3,
    modifier: Modifier = Modifier,
) {
    // Keyed on value, so the text resets to value.toString() whenever the parent passes a
    // different number. While value stays equal, the typed text persists. For example, an emptied
    // field stays empty because nothing was reported, and "007" stays on screen after 7 is
    // reported if 7 was already the value.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Non-digits are dropped and the rest is cut to maxDigits, so "1a2b3" becomes "123" and
    // "12345" becomes "123" with three digits. Empty text gives null from toIntOrNull, so
    // onValueChange is skipped and the stored value keeps its old number.
    OutlinedTextField(
        value = text,
        onValueChange = { t ->
            val digits = t.filter { it.isDigit() }.take(maxDigits)
            text = digits
            digits.toIntOrNull()?.let { onValueChange(it) }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        label = { Text(label) },
        modifier = modifier,
    )
}
