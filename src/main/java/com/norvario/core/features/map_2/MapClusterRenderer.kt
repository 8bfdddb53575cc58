/*
 * Draws MapPoint markers for a ClusterManager, giving each single point its title, its position
 * and a bitmap icon from the feed's pin type for that point. Clustering can be turned off through
 * useClustering; while it is off, every item is drawn as its own marker and none are grouped.
 */
package com.norvario.core.features.map_2

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.norvario.core.models.MapPoint
import com.norvario.core.models.MapV4Feed

class MapClusterRenderer(
    var context: Context,
    var map: GoogleMap,
    var clusterManager: ClusterManager<MapPoint>,
    private val mapFeed: MapV4Feed,
) : DefaultClusterRenderer<MapPoint>(context, map, clusterManager) {

    private var useCluster: Boolean = true

    override fun shouldRenderAsCluster(cluster: Cluster<MapPoint>): Boolean {
        // When the flag is false, no cluster is grouped, whatever its size.
        return if (useCluster) {
            super.shouldRenderAsCluster(cluster)
        } else {
            false
        }
    }

    override fun onBeforeClusterItemRendered(item: MapPoint, markerOptions: MarkerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions)

        markerOptions.title(item.title)
        markerOptions.position(item.position)

        // The pin type is looked up in mapFeed by the item's pinType, and its bitmap is built with
        // this renderer's context resources.
        val pinType = mapFeed.getPinType(item.pinType)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(pinType.getMarker(context.resources)))
    }

    fun useClustering(cluster: Boolean) {
        this.useCluster = cluster
    }
}
