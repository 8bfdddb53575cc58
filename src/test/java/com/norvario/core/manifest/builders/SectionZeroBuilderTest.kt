/*
 * Launches the app once for each section0 style, plus once with no style. For each row it checks
 * the cells and dividers, and the label texts and colour. For the plain style it also checks the
 * icons, and that tapping a submenu cell opens that submenu with the action bar shown. The same
 * TestApp launches a new activity for each style.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionZeroBuilderTest {
    @Test
    fun everyStyleHoldsOneCellPerIdAndATapOpensItsFeature() {
        val app = TestApp()
        for (type in listOf("pill", "shadow", "transparent", "rounded", "ghost", null)) {
            // A null type writes JSON null for section0Type, which gives the normal row.
            val activity = app.launch("""{"section0Type":${type?.let { "\"$it\"" }},"section0":["a","b","c"],"section0TextHex":"#123456",
                "features":{"a":{"type":"submenu","title":"A","submenuID":"more","image":"play"},"b":{"title":"B"},"c":{"title":"C"}},
                "submenus":{"home":{"sections":[{"type":"header"}]},"more":{"sections":[{"type":"header"}]}}}""")
            // The container's first child is the row, with one cell per section0 id.
            val row = activity.findViewById<ViewGroup>(R.id.section0_container).getChildAt(0) as ViewGroup
            val cells = (0 until row.childCount).map { row.getChildAt(it) }
            // C a cell, | a divider: only pill and normal rows have dividers, and only between cells.
            assertEquals(type, if (type == "pill" || type == null) "C|C|C" else "CCC", cells.joinToString("") { if (it is ConstraintLayout) "C" else "|" })
            val labels = cells.filterIsInstance<ConstraintLayout>().map { it.findViewById<TextView>(R.id.section0_text) }
            assertEquals(listOf("A", "B", "C"), labels.map { it.text.toString() })
            // Every label takes the colour from section0TextHex, whatever the style.
            assertTrue(type, labels.all { it.currentTextColor == Color.parseColor("#123456") })
            if (type != null) continue
            // The normal row: a local icon name shows that drawable, none hides the icon; a tap keeps the action bar.
            val icons = cells.map { it.findViewById<ImageView>(R.id.section0_icon) }
            assertEquals(R.drawable.play, shadowOf(icons[0].drawable).createdFromResId)
            assertEquals(View.GONE, icons[2].visibility)
            // Hiding the bar first means the check after the tap shows that the tap brought it
            // back.
            activity.actionBar!!.hide()
            cells[0].performClick()
            // Waits until the fragment container holds a fragment whose submenu argument is more,
            // the submenuID of feature a.
            TestApp.pump { (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment).arguments["submenu"] == "more" }
            assertTrue(activity.actionBar!!.isShowing)
        }
    }
}
