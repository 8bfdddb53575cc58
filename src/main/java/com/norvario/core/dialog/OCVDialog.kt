package com.norvario.core.dialog

import android.app.Dialog
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.norvario.core.base.CoordinatorActivity

object OCVDialog {
    /** Shows the image at url full size in a dialog; a tap on it closes the dialog. */
    @JvmStatic
    fun createImageDialog(activity: CoordinatorActivity, url: String): Dialog {
        val dialog = Dialog(activity)
        val image = ImageView(activity)
        image.adjustViewBounds = true
        image.setOnClickListener { dialog.dismiss() }
        // A wrap_content height: laid out MATCH_PARENT in the dialog it stays 0 high, and Glide waits for a size.
        dialog.setContentView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        Glide.with(activity).load(url).into(image)
        dialog.show()
        return dialog
    }
}
