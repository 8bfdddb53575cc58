/*
 * Launches the test app on a manifest whose home submenu holds one section of each type plus an
 * unrecognised one, then checks the whole home screen built from it. After waiting for the section
 * container to fill, it reads each section's view by index and checks its class and texts, the
 * colours, the media players' and web views' URLs, and the unscrollable layout. It then taps every
 * kind of item that links to a feature and waits each time for the fragment showing that feature's
 * submenu.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.BaseFragment
import com.norvario.core.manifest.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubmenuBuilderTest {
    /**
     * An empty rule, as TestApp starts the activity itself; it is still needed to find and click
     * the Compose nodes of the icons section.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun everySectionTypeShowsItsItemAndTapsOpenFeatures() {
        val app = TestApp()
        // Features a and b open the submenus sa and sb; {{base}} in a URL stands for the app's
        // base address, which the URL check below relies on.
        val activity = app.launch("""{"features":{"a":{"type":"submenu","title":"A","submenuID":"sa"},
            "b":{"type":"submenu","title":"B","submenuID":"sb"}},"submenus":{"sa":{"sections":[{"type":"header"}]},
            "sb":{"sections":[{"type":"header"}]},"home":{"textHex":"#112233","scrollable":false,
            "backgroundHex":"#336699","sections":[
            {"type":"foobar","title":"Bar"},{"type":"icons","items":["a","","b"]},{"type":"textColumns","texts":["L","R"]},
            {"type":"header","title":"Head"},{"type":"image","imageURL":"{{base}}i","feature":"a"},{"type":"bodyText","text":"Body"},
            {"type":"ticker","text":"Tick"},{"type":"hotButtons","items":["a","b"]},{"type":"featureList","items":["b"]},
            {"type":"feature","feature":"a"},{"type":"video","url":"{{base}}v"},{"type":"audio","url":"{{base}}a"},
            {"type":"horizontalImages","images":["{{base}}i","{{base}}i"],"items":["b"]},{"type":"widget","url":"{{base}}w"},
            {"type":"imageList","images":["{{base}}i","{{base}}i"]},{"type":"socialMediaView","url":"{{base}}s"}]}}}""")
        val base = activity.findViewById<ViewGroup>(R.id.submenu_base)
        val linear = activity.findViewById<ViewGroup>(R.id.submenu_linear)
        // 16 sections at three children each, plus one, make 49, which matches the 3 * it + 1
        // indexing below.
        TestApp.pump { linear.childCount == 49 }
        // A spacer above and below each section; none leads, as foobar is first.
        val v = (0 until 16).map { linear.getChildAt(3 * it + 1) }
        fun g(i: Int) = v[i] as ViewGroup
        assertEquals(listOf("TextView[Bar]", "ComposeView[]", "LinearLayout[L, R]", "TextView[Head]", "ImageView[]",
            "TextView[Body]", "TextView[Tick]", "LinearLayout[A, B]", "LinearLayout[B]", "Button[A]", "SurfaceView[]",
            "Button[Play]", "HorizontalScrollView[]", "WebView[]", "LinearLayout[]", "WebView[]"),
            v.map { it.javaClass.simpleName + texts(it) })
        assertEquals(Color.parseColor("#112233"), (v[3] as TextView).currentTextColor)
        val hRow = g(12).getChildAt(0) as ViewGroup
        assertEquals(listOf(2, 2), listOf(hRow.childCount, g(14).childCount))
        val home = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        @Suppress("UNCHECKED_CAST")
        val players = home.javaClass.getDeclaredField("players").apply { isAccessible = true }.get(home) as List<ExoPlayer>
        // "vaws" gives base+v, base+a, base+w and base+s: the video and audio players in section
        // order, then the widget and social media web views.
        assertEquals("vaws".map { app.base + it }, players.map { it.currentMediaItem!!.localConfiguration!!.uri.toString() } +
            listOf(v[13], v[15]).map { (it as WebView).url })
        // Unscrollable: the list sits in the base itself, over the background colour.
        assertNull(base.findViewById(R.id.submenu_scroll))
        assertEquals(base, linear.parent)
        assertEquals(Color.parseColor("#336699"), (base.background as ColorDrawable).color)
        // The empty id keeps its slot: B sits in the third of three columns.
        val a = compose.onNodeWithText("A").getUnclippedBoundsInRoot()
        // With equal columns of width w, A ends by w and B starts at 2w; had the empty id been
        // dropped, B would start near w and the check would fail.
        assertTrue(compose.onNodeWithText("B").getUnclippedBoundsInRoot().left > a.right * 2)

        fun opened() = (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment).arguments["submenu"]
        compose.onNodeWithText("B").performClick()
        TestApp.pump { opened() == "sb" }
        // The expected ids alternate between sa and sb, so each wait needs the tap to replace the
        // fragment that the previous tap opened.
        listOf(g(7).getChildAt(0) to "sa", hRow.getChildAt(0) to "sb", v[4] to "sa", g(8).getChildAt(0) to "sb", v[9] to "sa").forEach { (view, id) ->
            view.performClick()
            TestApp.pump { opened() == id }
        }
    }
}
