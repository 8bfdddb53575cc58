/*
 * Checks that starting the manifest activity shows the section0 features' titles, in order, above
 * the home submenu's sections, with the manifest title in the action bar. texts gathers every
 * TextView's text depth first, so whole view trees compare as lists of strings.
 */
package com.norvario.core.manifest

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every TextView's text under view, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class ManifestActivityTest {
    @Test
    fun startShowsSectionZeroOverTheHomeSubmenu() {
        val app = TestApp()
        val activity = app.launch(
            """{"title": "Town", "homeSubmenu": "home", "section0": ["news", "pay"],
            "features": {"news": {"type": "page", "title": "News"}, "pay": {"type": "nexBillPay", "title": "Pay"}},
            "submenus": {"home": {"sections": [{"type": "header", "title": "Welcome"}, {"type": "bodyText", "text": "Hello town"}]}}}"""
        )
        // The submenu container may not exist yet, so a missing view counts as not ready instead
        // of failing.
        TestApp.pump { texts(activity.findViewById(R.id.submenu_linear) ?: return@pump false).isNotEmpty() }
        assertEquals(listOf("News", "Pay"), texts(activity.findViewById(R.id.section0_container)))
        val home = texts(activity.findViewById(R.id.submenu_linear))
        // containsAll allows extra texts on the home view; the full list serves as the failure
        // message.
        assertTrue(home.toString(), home.containsAll(listOf("Welcome", "Hello town")))
        assertEquals("Town", activity.actionBar!!.title)
    }
}
