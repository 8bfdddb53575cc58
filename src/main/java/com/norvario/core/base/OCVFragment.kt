package com.norvario.core.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A fragment drawn from the layout that setLayoutID() names; onViewInflated() runs once it is
 * inflated. Subclasses that draw Compose override onCreateView instead.
 */
abstract class OCVFragment : BaseFragment(), View.OnClickListener {
    var layoutID: Int = 0

    /** The screen's title. */
    var header: String? = null

    abstract fun setLayoutID()

    abstract fun onViewInflated()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setLayoutID()
        return if (layoutID != 0) inflater.inflate(layoutID, container, false) else null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewInflated()
    }

    fun findViewById(id: Int): View? = view?.findViewById(id)

    fun finishLoading() {
        mAct.finishLoading()
    }
}
