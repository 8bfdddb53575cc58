package com.norvario.core.base

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.norvario.core.R

/**
 * The activity that the coordinators act on: loading state, messages, the action bar, sharing and
 * the app's colours.
 */
abstract class CoordinatorActivity : FragmentActivity() {

    /** The app's main colour, taken from the loaded manifest. */
    abstract fun getAppColor(): Int

    /** "#000000" or "#FFFFFF", whichever reads better on the app colour. */
    fun getContrastColorHex(): String {
        val c = getAppColor()
        val luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
        return if (luminance > 150) "#000000" else "#FFFFFF"
    }

    fun getDP(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    fun isNullOrEmpty(value: String?): Boolean = value.isNullOrEmpty()

    fun startLoading() {
        findViewById<View>(R.id.manifest_progress)?.visibility = View.VISIBLE
    }

    fun finishLoading() {
        findViewById<View>(R.id.manifest_progress)?.visibility = View.GONE
    }

    fun displayToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** Shows message in the bar at the bottom of the screen for a few seconds. */
    fun displaySnackbar(message: String, action: View.OnClickListener?) {
        val bar = findViewById<TextView>(R.id.snackbar) ?: return
        bar.text = message
        bar.setOnClickListener(action)
        bar.visibility = View.VISIBLE
        bar.removeCallbacks(hideSnackbar)
        bar.postDelayed(hideSnackbar, 4000)
    }

    private val hideSnackbar = Runnable { findViewById<View>(R.id.snackbar)?.visibility = View.GONE }

    fun setToolbar(title: String?, subtitle: String?, showBack: Boolean) {
        actionBar?.let {
            it.title = title
            it.subtitle = subtitle
            it.setDisplayHomeAsUpEnabled(showBack)
        }
    }

    fun share(title: String?, text: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, title))
    }
}
