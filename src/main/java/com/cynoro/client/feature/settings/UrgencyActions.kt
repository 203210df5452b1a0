package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.UrgencyWeights

/** Draft / save / reset callbacks for the urgency slider. */
class UrgencyActions(
    val onChange: (UrgencyWeights) -> Unit,
    val onChangeFinished: () -> Unit,
    val onReset: () -> Unit,
)
