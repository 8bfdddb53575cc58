package com.norvario.core.features.form

import android.view.View
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

// PLACEHOLDER: to be replaced
class FormFragment : OCVFragment() {
    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View?) {}
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = TODO()
    }
}
data class FormField(val id: String = "", val label: String = "")
data class FormFeed(val title: String? = null, val fields: List<FormField> = emptyList())
