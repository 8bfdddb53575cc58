/*
 * A titled medication calculator feed whose items default to empty.
 */
package com.norvario.core.models

import java.io.Serializable

data class MedicationCalculatorFeed(
    val title: String? = null,
    val items: List<MedicationCalculatorItem> = emptyList(),
) : Serializable
