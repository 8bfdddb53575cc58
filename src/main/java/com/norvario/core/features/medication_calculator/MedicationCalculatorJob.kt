package com.norvario.core.features.medication_calculator

import kotlinx.coroutines.CoroutineScope

// PLACEHOLDER: to be replaced
fun medicationCalculatorJob(url: String, xAPIKey: String, vm: MedicationCalculatorViewModel): suspend CoroutineScope.() -> Unit = { TODO() }
