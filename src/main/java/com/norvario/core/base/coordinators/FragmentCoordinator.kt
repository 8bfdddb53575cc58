/*
 * Swaps screens in the activity's fragment_container through one shared instance kept in the
 * companion. activity is lateinit and must be set before either method runs.
 */
package com.norvario.core.base.coordinators

import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity

/** Opens screens in the activity's fragment container and takes them away again. */
class FragmentCoordinator {
    lateinit var activity: CoordinatorActivity

    /**
     * Adding the replace to the back stack lets popBackStack or the system back button restore the
     * previous screen.
     */
    fun newFragment(fragment: BaseFragment) {
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Reverses the top back-stack transaction if there is one. Otherwise it removes fragment
     * directly.
     */
    fun popBackStack(fragment: BaseFragment) {
        if (activity.supportFragmentManager.backStackEntryCount > 0) {
            activity.supportFragmentManager.popBackStack()
        } else {
            activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    companion object {
        @JvmField
        var instance = FragmentCoordinator()

        @JvmStatic
        fun getInstance() = instance
    }
}
