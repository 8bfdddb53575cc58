/*
 * Holds one medication dosage calculator entry parsed by Moshi, with per-kilogram adult dosages
 * and maximum dose caps in milligrams or micrograms. It is Serializable, so it can be passed
 * between Android components.
 */
package com.norvario.core.models

import com.squareup.moshi.Json

import java.io.Serializable

/**
 * Only title is non-null; every dosage and text field may be absent.
 */
data class MedicationCalculatorItem(
        @field:Json(name = "adultDosageMGPerKG") val adultDosageMGPerKG: Double?,
        @field:Json(name = "description") val description: String?,
        @field:Json(name = "measurement") val measurement: String?,
        @field:Json(name = "maxDosageMG") val maxDosageMG: Double?,
        @field:Json(name = "maxDosageUG") val maxDosageUG: Double?,
        @field:Json(name = "adultDosageUGPerKG") val adultDosageUGPerKG: Double?,
        @field:Json(name = "subtitle") val subtitle: String?,
        @field:Json(name = "title") val title: String
) : Serializable
