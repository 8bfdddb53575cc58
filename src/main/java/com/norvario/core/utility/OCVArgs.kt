package com.norvario.core.utility

import android.graphics.Color
import java.io.Serializable

/** One named fragment argument. The value must be Serializable at run time. */
data class SerialPair(val key: String, val value: Any?) : Serializable

/** The arguments of a fragment, stored in its Bundle under "args". */
class OCVArgs(vararg pairs: SerialPair) : Serializable {
    val pairs: List<SerialPair> = pairs.toList()
}

fun getColor(hex: String): Int = Color.parseColor(hex)
