package com.norvario.core.features.dynamic_water_calculator

/** One line of the water calculator: what it is and its value as the feed gives it. */
data class WaterCalcEntry(val title: String = "", val value: String = "")

data class WaterCalcFeed(val title: String? = null, val entries: List<WaterCalcEntry> = emptyList())
