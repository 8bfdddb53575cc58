/*
 * Checks developer mode sign-in. The form posts username and password as JSON to the feature's
 * url. A successful reply shows a signed-in message naming the returned user, plus a Sign out
 * button that brings the form back. A refused reply keeps the form and shows the service's message
 * in a toast. signIn launches a fresh activity on each call and sets the reply before submitting.
 */
package com.norvario.core.features.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norvario.core.TestApp
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeveloperModeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = TestApp()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Opens the feature and signs in as ada with password while the service gives reply. */
    private fun signIn(password: String, reply: String): ManifestActivity {
        val activity = app.launch("""{"features": {"dev": {"type": "developerMode", "url": "{{base}}developer/login"}},
            "submenus": {"home": {"sections": [{"type": "header", "title": "Home"}]}}}""")
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["dev"]!!)
        TestApp.pump { shows("Login") }
        // The reply is set only after the form shows; the request goes out on the Login click, so
        // it is still in time.
        app.answer("developer/login", reply)
        // The first text field takes the username and the second the password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ada")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        compose.onNodeWithText("Login").performClick()
        TestApp.pump { app.requestsTo("developer/login").isNotEmpty() }
        assertEquals("""{"username":"ada","password":"$password"}""", app.requestsTo("developer/login")[0].body.readUtf8())
        return activity
    }

    @Test
    fun goodPairShowsDeveloperModeAndSignOutShowsTheForm() {
        val activity = signIn("secret", """{"success": true, "message": "Signed in.", "user": "Ada Lovelace"}""")
        // The message joins a fixed prefix with the user value from the reply.
        TestApp.pump { shows("Developer mode is on for Ada Lovelace") }
        // The action bar shows Developer Mode even though the manifest gives the feature no title.
        assertEquals("Developer Mode", activity.actionBar!!.title)
        compose.onNodeWithText("Sign out").performClick()
        TestApp.pump { shows("Login") && !shows("Sign out") }
    }

    @Test
    fun wrongPasswordKeepsTheFormAndSaysWhy() {
        signIn("wrong", """{"success": false, "message": "The username or password is incorrect."}""")
        // The toast shows the service's message word for word.
        TestApp.pump { ShadowToast.getTextOfLatestToast() == "The username or password is incorrect." }
        assertTrue(shows("Login") && !shows("Sign out"))
    }
}
