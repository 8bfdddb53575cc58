package com.norvario.core.base.coordinators

import android.content.Context
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.error.OCVLog
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLEncoder

/**
 * The device cache and the shared bindings. A cached value is one Java-serialized object in the
 * app file "<packageName>_<URLEncoder(key1)>_<URLEncoder(key2)>".
 */
class TransactionCoordinator {
    lateinit var activity: CoordinatorActivity

    private val bindings = HashMap<String, MutableMap<String, String>>()

    private fun fileName(key1: String, key2: String): String =
        activity.packageName + "_" + URLEncoder.encode(key1, "UTF-8") + "_" + URLEncoder.encode(key2, "UTF-8")

    fun cache(key1: String, key2: String, value: Any?) {
        try {
            activity.openFileOutput(fileName(key1, key2), Context.MODE_PRIVATE).use { fileStream ->
                ObjectOutputStream(fileStream).use { it.writeObject(value) }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "Couldn't write cache for " + key1 + "_" + key2)
        }
    }

    /** The cached value, or null when there is none or it can't be read. */
    @Suppress("UNCHECKED_CAST")
    fun <T> readCache(key1: String, key2: String): T? = try {
        activity.openFileInput(fileName(key1, key2)).use { fileStream ->
            ObjectInputStream(fileStream).use { it.readObject() as T? }
        }
    } catch (e: Exception) {
        OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + key1 + "_" + key2)
        null
    }

    /** The named set of values that screens fill in before a request; one map per partition. */
    fun getBindingForPartition(partition: String): MutableMap<String, String> =
        bindings.getOrPut(partition) { HashMap() }

    companion object {
        @JvmField
        var instance = TransactionCoordinator()

        @JvmStatic
        fun getInstance() = instance
    }
}
