package com.norvario.core.features.file_gallery

import android.view.View
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

// PLACEHOLDER: to be replaced
class FileViewerFragment : OCVFragment() {
    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View?) {}
    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = TODO()
    }
}
