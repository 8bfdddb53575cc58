package com.norvario.core.base

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.norvario.core.utility.OCVArgs

abstract class BaseFragment : Fragment() {
    lateinit var mAct: CoordinatorActivity

    fun setCoordinatorAct(activity: CoordinatorActivity) {
        mAct = activity
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mAct = context as CoordinatorActivity
    }

    /**
     * The fragment's arguments with every pair of the OCVArgs stored under "args" readable under
     * its own key. Assigning sets the real arguments.
     */
    @get:JvmName("getOCVArguments")
    @set:JvmName("setOCVArguments")
    var arguments: Bundle
        get() {
            val bundle = Bundle(getArguments() ?: Bundle())
            @Suppress("DEPRECATION")
            (bundle.getSerializable("args") as? OCVArgs)?.pairs?.forEach {
                bundle.putSerializable(it.key, it.value as java.io.Serializable?)
            }
            return bundle
        }
        set(value) = setArguments(value)

    /** Back press while the activity silences back: true when the fragment handled it. */
    open fun onBackPressed(): Boolean = false
}
