/*
 * Checks the page feature in three tests. The first shows that a feed's HTML description is split
 * into a name, a county and a body shown in a WebView, with a date and a tappable image. The
 * second shows that a failed download leaves the feature with an error snackbar when nothing was
 * cached, and keeps the cached page with a toast when it was. The third covers the share and send
 * menu items. The activity is launched on the first open and then reused. The send item loads a
 * form from formsURL using the feature's formDetailID and posts the entered values.
 */
package com.norvario.core.features.page

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageSheriffFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The image is served as a PNG for the full-size dialog, and the description mixes bold,
     * italic and paragraph markup for the page to split apart.
     */
    private val app = TestApp().png("jo.png").answer("jo.json", """{"data": {"title": "Sheriff", "date": 1709467200000, "imageUrls": ["{{base}}jo.png"],
        "description": "<b>Jane Roe</b><br><i>North County</i>\r\n<p>Serving since 1999.</p>"}}""")
    private lateinit var activity: ManifestActivity

    private fun open(id: String) {
        // Launched once per test so that later opens rerun features on the same activity; the
        // cache check relies on this.
        if (!::activity.isInitialized) activity = app.launch("""{"submenus": {"home": {"sections": [{"type": "header", "title": "Home"}]}}, "formsURL": "{{base}}forms/", "features": {
            "jo": {"type": "page", "title": "Jo", "url": "{{base}}jo.json", "showDate": true, "formDetailID": "f1"},
            "gone": {"type": "page", "url": "{{base}}gone.json"}}}""")
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features[id]!!)
        TestApp.pump { true }
    }

    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun feedPageShowsItsPartsImageAndDate() {
        open("jo")
        // A filled name view is the sign that the feed has been parsed and bound.
        TestApp.pump { text(R.id.sheriff_name).isNotEmpty() }
        assertEquals("Jane Roe", text(R.id.sheriff_name))
        assertEquals("North County", text(R.id.sheriff_county))
        assertEquals("3/03/2024", text(R.id.sheriff_date))
        // The bold and italic parts go to their own views, so only the paragraph after the line
        // break reaches the WebView.
        assertEquals("<p>Serving since 1999.</p>", shadowOf(activity.findViewById<WebView>(R.id.description_web)).lastLoadData.data)
        val image = activity.findViewById<View>(R.id.sheriff_image)
        assertEquals(View.VISIBLE, image.visibility)
        image.performClick()
        // The tap opens a dialog whose content is an ImageView that is filled once the image
        // loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val shown = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        TestApp.pump { shown.drawable != null }
        // The action bar takes the feature's title, Jo, not the feed's title, Sheriff.
        assertEquals("Jo", activity.actionBar!!.title)
    }

    @Test
    fun failedDownloadShowsTheCacheOrLeaves() {
        app.answer("gone.json", "", 500)
        open("gone")
        // With no cached copy, the failed feature is removed and the back stack is left empty.
        TestApp.pump { activity.supportFragmentManager.backStackEntryCount == 0 }
        assertEquals("There was an error loading the content. Try again later", text(R.id.snackbar))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.manifest_progress).visibility)
        open("jo")
        TestApp.pump { text(R.id.sheriff_name).isNotEmpty() }
        // The earlier successful open left a cached copy, so this failure falls back to it.
        app.answer("jo.json", "", 500)
        open("jo")
        TestApp.pump { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are viewing cached content"))
        assertEquals("Jane Roe", text(R.id.sheriff_name))
    }

    @Test
    fun shareSendsPlainTextAndSendOpensTheForm() {
        // The form definition is read from formsURL plus the formDetailID plus .json, and the
        // submission posts to the same path without .json.
        app.answer("forms/f1.json", """{"data": {"title": "Contact", "fields": [{"id": "name", "label": "Name"}, {"id": "msg", "label": "Message"}]}}""")
            .answer("forms/f1", """{"success": true, "message": "Thank you"}""")
        open("jo")
        TestApp.pump { text(R.id.sheriff_name).isNotEmpty() }
        activity.window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_share, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Sheriff", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The shared text is the description with its markup removed; the regex accepts any
        // whitespace where tags and the line break stood.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("Jane Roe\\s+North County\\s+Serving since 1999.\\s*")))

        activity.window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_send, 0)
        shows("Message")
        compose.onNodeWithText("Name").performTextInput("Ann")
        compose.onNodeWithText("Message").performTextInput("Hi")
        compose.onNodeWithText("Submit").performClick()
        shows("Thank you")
        val body = app.requestsTo("forms/f1").single().body.readUtf8()
        // The posted body maps each field id to the text entered in that field.
        assertEquals(mapOf("name" to "Ann", "msg" to "Hi"), APICoordinator.moshi.adapter(Map::class.java).fromJson(body))
    }
}
