package com.norvario.core.features.medication_calculator

import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.error.OCVLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Fetches the feed at url (the key in the X-API-Key header) and publishes it; a failure leaves the empty feed. */
fun medicationCalculatorJob(url: String, xAPIKey: String, vm: MedicationCalculatorViewModel): suspend CoroutineScope.() -> Unit = {
    try {
        val (api, rest) = APICoordinator.split(url)
        (vm.medCalcFeed as MutableStateFlow).value = api.getMedicationCalculatorFeed(rest, xAPIKey).data
    } catch (e: Exception) {
        OCVLog.e("MedicationCalculator", "Couldn't load $url: ${e.message}")
    }
}
