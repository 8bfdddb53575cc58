/*
 * Runs two independent loads: the map through SupportMapFragment.getMapAsync and the feed through
 * APICoordinator. showPins returns early until both feed and map are set, so whichever finishes
 * second draws the pins. The fragment's own view is a FrameLayout with a generated id that hosts
 * the child map fragment. A feed failure hides the loading indicator and shows a snackbar, and the
 * map stays without pins.
 */
package com.norvario.core.features.map_2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.maps.android.clustering.ClusterManager
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.MapPoint
import com.norvario.core.models.MapV4Feed
import com.norvario.core.utility.OCVArgs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The map feature: the pins of the MapV4Feed at the "url" argument on a Google map, drawn by
 * MapClusterRenderer and clustered when the feed says so, once both the feed and the map are there.
 */
class MapFragment : OCVFragment(), OnMapReadyCallback {
    private var feed: MapV4Feed? = null
    private var map: GoogleMap? = null

    override fun setLayoutID() {}

    /**
     * This override replaces OCVFragment's inflation, so setLayoutID is never consulted. The view
     * is non-null, so onViewCreated still calls onViewInflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = View.generateViewId() }

    override fun onViewInflated() {
        val mapFragment = SupportMapFragment.newInstance()
        // requireView() succeeds because onViewInflated runs from onViewCreated. The generated id
        // names the FrameLayout as the child's container.
        childFragmentManager.beginTransaction().replace(requireView().id, mapFragment).commit()
        // onMapReady is called back on the main thread once the map is ready.
        mapFragment.getMapAsync(this)
        mAct.startLoading()
        // The "url" argument comes from the flattened OCVArgs. A missing value throws on the cast.
        val (api, path) = APICoordinator.split(arguments["url"] as String)
        api.getMapFeed(path)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                finishLoading()
                // Set before showPins, which reads these fields and returns until both are set.
                feed = it.data
                showPins()
            }, {
                finishLoading()
                mAct.displaySnackbar("The map could not be loaded.", null)
            })
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        showPins()
    }

    /**
     * When the first of the two loads finishes, this returns at one of the two checks. When the
     * second finishes, it builds the cluster manager.
     */
    private fun showPins() {
        val feed = feed ?: return
        val map = map ?: return
        val clusterManager = ClusterManager<MapPoint>(requireContext(), map)
        clusterManager.renderer = MapClusterRenderer(requireContext(), map, clusterManager, feed).apply { useClustering(feed.cluster) }
        // Clusters again when the user zooms or pans.
        map.setOnCameraIdleListener(clusterManager)
        // Adding the items does not draw them. The cluster() call that follows draws them.
        clusterManager.addItems(feed.points)
        clusterManager.cluster()
    }

    override fun onClick(v: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = MapFragment().also {
            it.setCoordinatorAct(activity)
            // Calls Fragment.setArguments directly, which stores the same Bundle that
            // BaseFragment's setter would store.
            it.setArguments(Bundle().apply { putSerializable("args", args) })
        }
    }
}
