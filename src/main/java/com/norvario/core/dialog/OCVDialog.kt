package com.norvario.core.dialog

import android.app.Dialog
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
        dialog.setContentView(image)
        Glide.with(activity).load(url).into(image)
        dialog.show()
        return dialog
    }
}
