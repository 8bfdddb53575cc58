/*
 * Checks that the file viewer feature lists the files from a fetched feed, passes a tapped file to
 * another app, and shows an HTTP error for an unanswered feed. Robolectric records the intents the
 * activity starts instead of launching them. That lets the test read back the view intent that the
 * tap produced.
 */
package com.norvario.core.features.file_gallery

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvario.core.TestApp
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileViewerFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun listsFilesOpensTappedOneAndShowsErrors() {
        val app = TestApp().answer("files.json", """{"data": [{"title": "Budget", "url": "{{base}}budget.pdf"}, {"title": "Minutes", "url": "{{base}}minutes.pdf"}]}""")
        val activity = app.launch("""{"submenus": {"home": {"sections": [{"type": "header", "title": "Home"}]}}, "features": {"files": {"type": "fileViewer", "url": "{{base}}files.json"}, "none": {"type": "fileViewer", "url": "{{base}}none.json"}}}""")
        val run = { id: String -> ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features[id]!!) }
        val shows = { text: String -> compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        run("files")
        // Only the second title is awaited; "Budget" is clicked afterwards without a wait of its
        // own.
        shows("Minutes")
        compose.onNodeWithText("Budget").performClick()
        // nextStartedActivity takes the oldest intent recorded and not yet read, which here is the
        // one the tap fired.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file's url goes through the same {{base}} substitution as the feed url, so it equals
        // the server base followed by the file name.
        assertEquals(app.base + "budget.pdf", view.dataString)
        run("none")
        shows("HTTP 404")
    }
}
