package com.norvario.core.models

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** A pin type: its marker is a filled circle in its colour. */
data class MapPinType(val name: String = "", val colorHex: String = "#D32F2F") {
    fun getMarker(resources: Resources): Bitmap {
        val size = (24 * resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(colorHex) }
        Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return bitmap
    }
}

data class MapV4Feed(
    val title: String? = null,
    val points: List<MapPoint> = emptyList(),
    val pinTypes: List<MapPinType> = emptyList(),
    val cluster: Boolean = true,
) {
    /** The pin type of that name; the first one (or the default) when none has it. */
    fun getPinType(name: String?): MapPinType = pinTypes.firstOrNull { it.name == name } ?: pinTypes.firstOrNull() ?: MapPinType()
}
