package com.norvario.core.models

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.hypot

/** A pin type: its marker is a dot in its colour. */
data class MapPinType(val name: String = "", val colorHex: String = "#D32F2F") {
    fun getMarker(resources: Resources): Bitmap {
        val size = (24 * resources.displayMetrics.density).toInt()
        val r = size / 2f
        val color = Color.parseColor(colorHex)
        val pixels = IntArray(size * size) { if (hypot(it % size - r + .5f, it / size - r + .5f) <= r) color else Color.TRANSPARENT }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}

data class MapV4Feed(
    val points: List<MapPoint> = emptyList(),
    val pinTypes: List<MapPinType> = emptyList(),
    val cluster: Boolean = true,
) {
    /** The pin type of that name; the first one (or the default) when none has it. */
    fun getPinType(name: String?): MapPinType = pinTypes.firstOrNull { it.name == name } ?: pinTypes.firstOrNull() ?: MapPinType()
}
