package com.norvario.core.manifest.runners

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.norvario.core.base.CoordinatorActivity

/** The app's own resources by the names the manifest uses. */
class ManifestResourceRunner {
    lateinit var activity: CoordinatorActivity

    /** The app's drawable of that name, or null when there is none. */
    fun getMenuIcon(name: String?): Drawable? {
        if (name.isNullOrEmpty()) return null
        val id = activity.resources.getIdentifier(name, "drawable", activity.packageName)
        return if (id == 0) null else ContextCompat.getDrawable(activity, id)
    }

    companion object {
        @JvmField
        var instance = ManifestResourceRunner()

        @JvmStatic
        fun getInstance() = instance
    }
}
