/*
 * Shows and edits the two urgency weights as sliders over an immutable UrgencyWeights value.
 * Moving a slider copies the value with only that slider's field changed and passes it to
 * actions.onChange. Releasing it calls actions.onChangeFinished. Each slider always shows the
 * state passed in, so it moves only as far as the caller feeds the changed state back.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.cynoro.client.core.model.UrgencyWeights
import kotlin.math.roundToInt

/**
 * The urgency weights behind Home's urgency order: the balance between due date and priority,
 * and how many days ahead a due date starts to count. Sliding moves the draft, release saves it,
 * Reset restores the defaults.
 */
@Composable
fun UrgencySection(
    state: UrgencyWeights,
    errorMessage: String?,
    actions: UrgencyActions,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "Urgency", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = actions.onReset) { Text("Reset") }
        }
        // The two percentages always add up to 100; a balance of 70 reads "Due date 70% · priority
        // 30%".
        Text("Due date ${state.balance}% · priority ${100 - state.balance}%")
        // The slider float is rounded before copying, so 42.6 becomes 43. No steps are set, so the
        // slider is continuous and onChange can fire several times with the same rounded value.
        // The range is the first and last values of BALANCE_RANGE, as floats.
        Slider(
            value = state.balance.toFloat(),
            onValueChange = { actions.onChange(state.copy(balance = it.roundToInt())) },
            onValueChangeFinished = actions.onChangeFinished,
            valueRange = UrgencyWeights.BALANCE_RANGE.first.toFloat()..UrgencyWeights.BALANCE_RANGE.last.toFloat(),
            modifier = Modifier.semantics { contentDescription = "Due date versus priority" },
        )
        Text("Look ahead ${state.lookAheadDays} days")
        // Works like the balance slider, with a range from LOOK_AHEAD_RANGE and rounding to whole
        // days.
        Slider(
            value = state.lookAheadDays.toFloat(),
            onValueChange = { actions.onChange(state.copy(lookAheadDays = it.roundToInt())) },
            onValueChangeFinished = actions.onChangeFinished,
            valueRange = UrgencyWeights.LOOK_AHEAD_RANGE.first.toFloat()..UrgencyWeights.LOOK_AHEAD_RANGE.last.toFloat(),
            modifier = Modifier.semantics { contentDescription = "Look-ahead days" },
        )
        // The error line is drawn only when errorMessage is non-null, under both sliders.
        errorMessage?.let {
            Text(text = it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
    }
}
