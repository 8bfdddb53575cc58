/*
 * Checks the map feature's markers: their titles, positions and pin-type colours, and whether
 * close pins merge into one cluster marker as the feed's cluster flag says. Maps come through the
 * ShadowSupportMapFragment stub, which keeps each map it handed out together with its
 * MarkerOptions, so open reads the markers from the newest map. colourOf gets a marker icon's
 * bitmap through reflection so it can compare it with the pin type's colorHex.
 */
package com.norvario.core.features.map_2

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.norvario.core.TestApp
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.maps.ShadowSupportMapFragment

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    /**
     * Every pin has the longitude 10.5, so pins differ only in title, latitude and type.
     */
    private fun pin(title: String, lat: Double, type: String) = """{"title": "$title", "lat": $lat, "lng": 10.5, "pinType": "$type"}"""

    /** Opens the map feature on a feed of these pins and waits for n markers on the map that it was handed. */
    private fun open(cluster: Boolean, pins: List<String>, n: Int): List<MarkerOptions> {
        val app = TestApp().answer("map.json", """{"data": {"cluster": $cluster, "points": [${pins.joinToString()}],
            "pinTypes": [{"name": "park", "colorHex": "#00FF00"}, {"name": "school", "colorHex": "#0000FF"}]}}""")
        val activity = app.launch("""{"title": "Town", "homeSubmenu": "home", "submenus": {"home": {"sections": [{"type": "header", "title": "Home"}]}},
            "features": {"map": {"type": "map", "title": "Map", "url": "{{base}}map.json"}}}""")
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["map"]!!)
        // Maps from earlier runs stay in the shadow's list, so the count taken before running
        // marks which map is the new one.
        val handed = ShadowSupportMapFragment.maps.size
        TestApp.pump { ShadowSupportMapFragment.maps.size > handed && ShadowSupportMapFragment.maps.last().markers.size >= n }
        return ShadowSupportMapFragment.maps.last().markers
    }

    private fun colourOf(icon: BitmapDescriptor): Int {
        // Finds the method by its IObjectWrapper return type rather than by its name.
        val wrapper = BitmapDescriptor::class.java.methods.first { it.returnType == IObjectWrapper::class.java }
        val bitmap = ObjectWrapper.unwrap(wrapper.invoke(icon) as IObjectWrapper) as Bitmap
        // Reads the centre pixel: for the School pin, type school with colorHex #0000FF, the test
        // expects Color.BLUE there.
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    fun pinsShowWithTheirTitlePositionAndPinTypeIcon() {
        val markers = open(true, listOf(pin("Park", 40.0, "park"), pin("School", 45.0, "school"), pin("Pool", 50.0, "park")), 3)
            .associateBy { it.title }
        assertEquals(setOf("Park", "School", "Pool"), markers.keys)
        assertEquals(LatLng(45.0, 10.5), markers["School"]!!.position)
        assertEquals(Color.BLUE, colourOf(markers["School"]!!.icon!!))
        assertEquals(Color.GREEN, colourOf(markers["Pool"]!!.icon!!))
    }

    @Test
    fun closePinsClusterOnlyWhenTheFeedSaysSo() {
        // Latitudes 40.001 to 40.004 put neighbouring pins about 111 m apart, close enough that
        // with clustering on all four merge into one marker.
        val close = (1..4).map { pin("P$it", 40 + it / 1000.0, "park") }
        // One cluster marker (no title), or each pin on its own.
        assertEquals(listOf(null), open(true, close, 1).map { it.title })
        // With clustering off the test waits for four markers and compares their titles as a set,
        // so marker order doesn't matter.
        assertEquals(setOf("P1", "P2", "P3", "P4"), open(false, close, 4).map { it.title }.toSet())
    }
}
