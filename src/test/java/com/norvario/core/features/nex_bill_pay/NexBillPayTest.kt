/*
 * Follows the Nex bill pay feature from the first visit to a saved account list. It covers back
 * navigation through another feature and the eligibility request body. It also covers accounts
 * kept across reopening, edit mode with the biometric toggle, refusal and success dialogs, and
 * removal. Each test launches one activity on first use. Each call to open reruns the feature,
 * which builds a new screen. submit sets the service's reply before pressing Submit, and it
 * reports only a dialog that came up during that submit.
 */
package com.norvario.core.features.nex_bill_pay

import android.app.ActionBar
import android.app.AlertDialog
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norvario.core.R
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.notes.NotesFragment
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class NexBillPayTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = TestApp()
    /**
     * The first use falls inside a test body, so the Compose rule is already active when the
     * activity starts.
     */
    private val activity by lazy {
        app.launch("""{"title": "Town", "features": {"pay": {"type": "nexBillPay", "url": "{{base}}nex/eligibility"}, "notes": {"type": "notes", "title": "Notes"}},
            "submenus": {"home": {"sections": [{"type": "header", "title": "Home"}]}}}""")
    }

    /** Opens the feature as a tap does (a new screen and view model) and waits for what it shows. */
    private fun open(text: String) {
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["pay"]!!)
        TestApp.pump { shows(text) }
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Submits account while the service answers (success, message); the dialog it brought up, if any. */
    private fun submit(account: String, success: Boolean, message: String): AlertDialog? {
        app.answer("nex/eligibility", """{"success": $success, "message": "$message"}""")
        // Counting requests and noting the latest dialog first lets submit tell the new request
        // and dialog from those left by earlier submits in the same test.
        val sent = app.requestsTo("nex/eligibility").size
        val before = ShadowAlertDialog.getLatestAlertDialog()
        compose.onNode(hasSetTextAction()).performTextReplacement(account)
        compose.onNodeWithText("Submit").performClick()
        TestApp.pump { app.requestsTo("nex/eligibility").size > sent }
        // Waiting for idle after the request arrives lets the reply be handled, and any dialog
        // shown, before the dialog is read.
        compose.waitForIdle()
        // A dialog counts only if it is not the one seen before submitting and is still showing;
        // the first test's successful submit shows none and so yields null.
        return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before && it.isShowing }
    }

    @Test
    fun eligibleAccountIsCheckedAddedAndListedAfterRestart() {
        open("Your Account #")
        // Left through another feature, back goes to Nex bill pay, then home under the manifest's title.
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["notes"]!!)
        TestApp.pump { shown() is NotesFragment }
        back()
        assertTrue(shown() is NexBillPayFragment)
        back()
        // An empty back stack means the second back left the feature for the home screen.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals("Town", activity.actionBar!!.title)
        assertEquals(0, activity.actionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        open("Your Account #")
        assertEquals(null, submit(" 12-34 {5}", true, "Eligible."))
        // Only the digits of the typed text are sent, so " 12-34 {5}" goes out as 12345.
        assertEquals("""{"accountNumber":"12345"}""", app.requestsTo("nex/eligibility")[0].body.readUtf8())
        // On reopening, the account is listed as it was typed and the entry form does not show.
        open(" 12-34 {5}")
        assertFalse(shows("Your Account #"))
    }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Suppress("DEPRECATION")
    private fun back() = activity.onBackPressed().also { TestApp.pump { true } }

    @Test
    fun firstAccountListedThenEditSwipeSettingRefusalDuplicateBackAndRemove() {
        // Biometric authentication is marked as available before the screen opens, ahead of the
        // toggle step below.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        open("Your Account #")
        submit("12345", true, "Eligible.")
        TestApp.pump { shows("12345") && !shows("Submit") }
        // Remove is absent until edit mode is turned on.
        assertFalse(shows("Remove"))
        val menu = shadowOf(activity).optionsMenu
        menu.performIdentifierAction(R.id.menu_dynamic_water_calc_edit, 0)
        assertEquals("Done", menu.findItem(R.id.menu_dynamic_water_calc_edit).title)
        // onNode needs a single match, so the biometric switch must be the only toggleable node on
        // screen.
        compose.onNode(isToggleable()).performClick()
        assertEquals(true, TransactionCoordinator.instance.readCache<Boolean>("nexBillPay", "showBiometric"))
        compose.onNodeWithText("Add Account").performClick()
        TestApp.pump { shows("Submit") }
        val refused = shadowOf(submit("999", false, "Not enrolled.")!!)
        assertEquals("Oops!" to "Not enrolled.", refused.title to refused.message)
        // A successful submit of an account already listed still brings up a dialog with the
        // service's message.
        assertEquals("Eligible.", shadowOf(submit("12345", true, "Eligible.")!!).message)
        back()
        TestApp.pump { shows("12345") && !shows("Submit") }
        compose.onNodeWithText("Remove").performClick()
        // Removing the only account brings back the entry form.
        TestApp.pump { shows("Your Account #") }
        // Reopening must show the entry form again, so the removed account does not come back.
        open("Your Account #")
    }
}
