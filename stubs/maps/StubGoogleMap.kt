/*
 * Stand-in for Google Play services' map renderer (not here): a real GoogleMap on a proxy of its
 * delegate that records the markers added to it, with BitmapDescriptorFactory initialised so that
 * an icon wraps the Bitmap it was made from. ShadowSupportMapFragment hands it to the map screen
 * through getMapAsync, as Play services would.
 */
package stubs.maps

import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Array
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

class StubGoogleMap {
    /** The options of every marker added, in order. */
    val markers = mutableListOf<MarkerOptions>()

    val map = GoogleMap(proxy(IGoogleMapDelegate::class.java) { m, a ->
        when (m.name) {
            "addMarker" -> proxy(m.returnType) { mm, _ -> zero(mm) }.also { markers.add(a!![0] as MarkerOptions) }
            "getCameraPosition" -> CameraPosition(LatLng(0.0, 0.0), 10f, 0f, 0f)
            "getProjection" -> proxy(IProjectionDelegate::class.java) { mm, _ -> if (mm.name == "getVisibleRegion") world else zero(mm) }
            else -> zero(m)
        }
    })

    init {
        // The factory's initialiser: its one public static method taking an interface.
        val init = BitmapDescriptorFactory::class.java.methods.first {
            Modifier.isStatic(it.modifiers) && it.parameterTypes.singleOrNull()?.isInterface == true
        }
        init.invoke(null, proxy(init.parameterTypes[0]) { _, a -> ObjectWrapper.wrap(a!![0]!!) })
    }

    private companion object {
        val world = LatLngBounds(LatLng(-85.0, -179.9), LatLng(85.0, 179.9))
            .let { VisibleRegion(it.southwest, LatLng(-85.0, 179.9), LatLng(85.0, -179.9), it.northeast, it) }

        /** Zero, false or null, as the method returns. */
        fun zero(m: Method): Any? = m.returnType.takeIf { it.isPrimitive && it != Void.TYPE }?.let { Array.get(Array.newInstance(it, 1), 0) }

        fun <T> proxy(type: Class<T>, answer: (Method, kotlin.Array<Any?>?) -> Any?): T = type.cast(
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
                when {
                    m.declaringClass != Any::class.java -> answer(m, a)
                    m.name == "equals" -> self === a!![0]
                    m.name == "hashCode" -> System.identityHashCode(self)
                    else -> type.simpleName
                }
            })
    }
}
