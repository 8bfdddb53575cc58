package com.norvario.core.features.dynamic_water_calculator

data class WaterCalcEntry(val title: String = "", val value: String? = null)

data class WaterCalcFeed(val title: String? = null, val entries: List<WaterCalcEntry> = emptyList())
