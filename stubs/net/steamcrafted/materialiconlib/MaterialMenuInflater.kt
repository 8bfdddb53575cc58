/*
 * Stand-in for MaterialMenuInflater of the materialiconlib library, which no registry serves:
 * inflates a menu resource and tints its items' icons with the default colour.
 */
package net.steamcrafted.materialiconlib

import android.content.Context
import android.graphics.PorterDuff
import android.view.Menu
import android.view.MenuInflater

class MaterialMenuInflater private constructor(private val context: Context) {
    private var defaultColor: Int = 0

    fun setDefaultColor(color: Int): MaterialMenuInflater {
        defaultColor = color
        return this
    }

    fun inflate(menuRes: Int, menu: Menu) {
        MenuInflater(context).inflate(menuRes, menu)
        for (i in 0 until menu.size()) {
            menu.getItem(i).icon?.mutate()?.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN)
        }
    }

    companion object {
        @JvmStatic
        fun with(context: Context?): MaterialMenuInflater = MaterialMenuInflater(context!!)
    }
}
