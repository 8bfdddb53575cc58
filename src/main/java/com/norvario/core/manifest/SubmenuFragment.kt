/*
 * Looks up the "submenu" argument in the loaded manifest's submenus and, when no entry matches,
 * fetches it as a URL through APICoordinator. Either way, show sets the header and runs
 * BuildSubmenuLambda within the view's lifecycle. It hands that lambda the list of ExoPlayers that
 * onDestroyView releases.
 */
package com.norvario.core.manifest

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.builders.BuildSubmenuLambda
import com.norvario.core.manifest.builders.SubmenuBuilder
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.SubmenuObject
import com.norvario.core.utility.OCVArgs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

/** Shows the submenu that "submenu" names: an id of the manifest's submenus, or a URL of one. */
class SubmenuFragment : OCVFragment() {
    /**
     * Shared with BuildSubmenuLambda. Every player in it is released, and the list emptied, when
     * the view is destroyed.
     */
    private val players = mutableListOf<ExoPlayer>()

    override fun setLayoutID() {
        layoutID = R.layout.submenu
    }

    override fun onViewInflated() {
        val idOrURL = arguments.get("submenu") as String
        // Without a loaded manifest the fragment shows nothing and fetches nothing.
        val manifest = (mAct as ManifestActivity).manifest ?: return
        val submenu = manifest.submenus[idOrURL]
        if (submenu != null) {
            show(submenu, idOrURL)
            return
        }
        // The submenu is fetched on the IO scheduler and shown on the main thread, and a failure
        // only shows a snackbar.
        val (api, path) = APICoordinator.split(idOrURL)
        api.getSubmenu(path)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it, idOrURL) }, {
                mAct.displaySnackbar("There was an error loading the content. Try again later", null)
            })
    }

    private fun show(submenu: SubmenuObject, idOrURL: String) {
        // The fetch can finish after the view is gone, and then there is nothing to fill.
        val root = view ?: return
        // Not null here, because onViewInflated stops earlier when it is.
        val manifest = (mAct as ManifestActivity).manifest!!
        header = submenu.title
        viewLifecycleOwner.lifecycleScope.launch {
            // Feature ids missing from the manifest map to a default FeatureObject. The lambda
            // runs in the view's scope, so destroying the view cancels the building.
            BuildSubmenuLambda(
                mAct, submenu, root.findViewById(R.id.submenu_base), root.findViewById(R.id.submenu_linear),
                SubmenuBuilder(), root.findViewById(R.id.submenu_background), idOrURL,
                { manifest.features[it] ?: FeatureObject() }, players
            )()
        }
    }

    override fun onDestroyView() {
        // The players are released before super, so none of them outlives the view.
        players.forEach { it.release() }
        players.clear()
        super.onDestroyView()
    }

    override fun onClick(v: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = SubmenuFragment()
            fragment.setCoordinatorAct(activity)
            fragment.arguments = Bundle().apply { putSerializable("args", args) }
            return fragment
        }
    }
}
