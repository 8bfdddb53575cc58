/*
 * Holds the state of a medication dose calculator: a weight typed as text, a pager index that
 * picks its unit, and the calculator feed, which is filled by launching medicationCalculatorJob
 * with the url, the key and this view model when it is created. The weight is converted between
 * pounds and kilograms when asked for. Each dose is the per-kilogram adult dosage times the weight
 * in kilograms, capped by the item's maximum. Items whose measurement is "micro" use the microgram
 * fields, and all others use milligrams.
 */
package com.norvario.core.features.medication_calculator

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.models.MedicationCalculatorFeed
import com.norvario.core.models.MedicationCalculatorItem
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MedicationCalculatorViewModel(
    url: String,
    xAPIKey: String,
) : ViewModel() {

    private val _medCalcFeed: MutableStateFlow<MedicationCalculatorFeed> = MutableStateFlow(MedicationCalculatorFeed())

    init {
        viewModelScope.launch(block = medicationCalculatorJob(url, xAPIKey, this))
    }

    val weightText: MutableState<String> = mutableStateOf("")

    /**
     * Index 0 means weightText holds pounds, and any other index means kilograms, as both
     * converters below read it.
     */
    val weightPager: MutableIntState = mutableIntStateOf(0)

    val medCalcFeed: StateFlow<MedicationCalculatorFeed>
        get() = _medCalcFeed

    fun getWeightInLbs(): String {
        return if (weightPager.intValue == 0) {
            weightText.value.ifEmpty { "0" }
        } else {
            // Converts kilograms to pounds. For example, 10 kg gives "22.0", and text that is not
            // a number gives "0".
            weightText.value.toDoubleOrNull()?.let { "%.1f".format(it * 2.20462) } ?: "0"
        }
    }

    fun getWeightInKgs(): String {
        return if (weightPager.intValue == 0) {
            // Pounds are converted to kilograms. For example, 22 lb gives "10.0", with a point in
            // every locale, as getResult parses it.
            weightText.value.toDoubleOrNull()?.let { "%.1f".format(Locale.ROOT, it / 2.20462) } ?: "0"
        } else {
            weightText.value.ifEmpty { "0" }
        }
    }

    fun getMeasurement(medicationItem: MedicationCalculatorItem): String {
        return if (medicationItem.measurement == "micro") "mcg" else "mg"
    }

    /**
     * Takes the smaller of the item's maximum (unbounded when null) and the weight times the
     * per-kilogram dosage. For example, 10 kg at 0.5 mg/kg with a 4 mg maximum gives "4.00". The
     * per-kilogram dosage for the chosen unit must not be null.
     */
    fun getResult(medicationItem: MedicationCalculatorItem): String {
        return if (medicationItem.measurement == "micro") {
            "%.2f".format(min(medicationItem.maxDosageUG ?: Double.MAX_VALUE, getWeightInKgs().toDouble() * medicationItem.adultDosageUGPerKG!!))
        } else {
            "%.2f".format(min(medicationItem.maxDosageMG ?: Double.MAX_VALUE, getWeightInKgs().toDouble() * medicationItem.adultDosageMGPerKG!!))
        }
    }

    fun getAdultDosage(medicationItem: MedicationCalculatorItem): Double {
        return if (medicationItem.measurement == "micro") {
            // The !! throws if the dosage field for the item's unit is null.
            medicationItem.adultDosageUGPerKG!!
        } else {
            medicationItem.adultDosageMGPerKG!!
        }
    }
}
