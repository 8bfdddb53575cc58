/*
 * Stand-in for Google Play services handing a map to the map screen (Play services is not here):
 * a Robolectric shadow of SupportMapFragment whose getMapAsync gives the callback a new
 * StubGoogleMap's map on the main thread, as Play services does once its map is ready. It keeps
 * the maps it hands out so that a run can read their markers. robolectric.properties registers it.
 */
package stubs.maps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SupportMapFragment::class)
class ShadowSupportMapFragment {
    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        val stub = StubGoogleMap().also { maps.add(it) }
        Handler(Looper.getMainLooper()).post { callback.onMapReady(stub.map) }
    }

    companion object {
        /** Every map handed out, in order. */
        @JvmField
        val maps = mutableListOf<StubGoogleMap>()
    }
}
