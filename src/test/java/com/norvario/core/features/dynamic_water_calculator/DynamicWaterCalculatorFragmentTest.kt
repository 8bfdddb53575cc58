/*
 * Checks that the water calculator feature shows a fetched feed's title and entries, and shows an
 * HTTP error when the feed URL is never answered. TestApp serves water.json and leaves none.json
 * unanswered. The manifest points one waterCalculator feature at each file. Each feature is run
 * through ManifestActionRunner the way a tap would run it, and each check polls the Compose tree.
 */
package com.norvario.core.features.dynamic_water_calculator

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.norvario.core.TestApp
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DynamicWaterCalculatorFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsTheEntriesOrTheError() {
        val app = TestApp().answer("water.json", """{"data": {"title": "Water use", "entries": [{"title": "Shower", "value": "17 gal"}, {"title": "Dishwasher", "value": "6 gal"}]}}""")
        // The {{base}} placeholder in each url resolves to the test server's base, so both
        // features reach the same TestApp.
        val activity = app.launch("""{"submenus": {"home": {"sections": [{"type": "header", "title": "Home"}]}}, "features": {"water": {"type": "waterCalculator", "url": "{{base}}water.json"}, "none": {"type": "waterCalculator", "url": "{{base}}none.json"}}}""")
        val run = { id: String -> ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features[id]!!) }
        // Waits up to 10 seconds for any node that contains the text, so a value inside a longer
        // row also counts.
        val shows = { text: String -> compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        run("water")
        listOf("Water use", "Shower", "17 gal", "Dishwasher", "6 gal").forEach(shows)
        run("none")
        shows("HTTP 404")
    }
}
