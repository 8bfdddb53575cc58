/*
 * Checks the medication calculator. The feed must be fetched with the feature's xAPIKey in the
 * X-API-Key header, and each dose must follow the entered weight in either unit and stay within
 * its maximum. Unreadable input must count as zero, and number formatting must follow the default
 * locale. A failed fetch must log under the MedicationCalculator tag and leave only the weight
 * field, with no doses.
 */
package com.norvario.core.features.medication_calculator

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norvario.core.TestApp
import com.norvario.core.manifest.runners.ManifestActionRunner
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MedicationCalculatorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = TestApp()

    private fun open() {
        val activity = app.launch(
            """{"features": {"med": {"type": "medicationCalculator", "url": "{{base}}medcalc.json", "xAPIKey": "k1"}},
            "homeSubmenu": "{{base}}home"}"""
        )
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["med"]!!)
    }

    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()

    @Test
    fun dosesFollowTheWeightInLbsOrKg() {
        app.answer(
            "medcalc.json", """{"data": {"title": "Doses", "items": [
            {"title": "Adrenaline", "subtitle": "1 mg/mL", "description": "IV", "adultDosageMGPerKG": 0.1, "maxDosageMG": 5},
            {"title": "Fentanyl", "measurement": "micro", "adultDosageUGPerKG": 2}]}}"""
        )
        open()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Fentanyl").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("k1", app.requestsTo("medcalc.json").single().getHeader("X-API-Key"))
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("154")
        // 154 lbs shows as 69.9 kg. Adrenaline at 0.1 mg/kg gives 6.99 mg, which maxDosageMG caps
        // at 5.00 mg. Fentanyl at 2 mcg/kg times 69.9 gives 139.80 mcg.
        listOf("Adrenaline", "1 mg/mL", "IV", "0.1 mg/kg", "5.00 mg", "2.0 mcg/kg", "69.9 kg", "139.80 mcg").forEach(::shown)
        compose.onNodeWithText("kg").performClick()
        field.performTextReplacement("70")
        // After the switch the same field holds kilograms: 70 kg shows as 154.3 lbs, Adrenaline's
        // 7 mg is still capped at 5.00 mg, and Fentanyl comes to 140.00 mcg.
        listOf("154.3 lbs", "5.00 mg", "140.00 mcg").forEach(::shown)
        field.performTextReplacement("abc")
        // Non-numeric text counts as a weight of zero.
        shown("0 lbs")
        compose.onNodeWithText("lbs").performClick()
        listOf("0 kg", "0.00 mg").forEach(::shown)
        Locale.setDefault(Locale.GERMANY)
        field.performTextReplacement("154")
        // Under the German locale only the dose figures are expected with a decimal comma; the
        // converted weight still shows 69.9.
        listOf("69.9 kg", "5,00 mg", "139,80 mcg").forEach(::shown)
    }

    @Test
    fun aFailedFetchLeavesAnEmptyCalculator() {
        app.answer("medcalc.json", "oops", 500)
        open()
        // Waiting for the log line makes sure the failed fetch has been handled before the screen
        // is checked.
        TestApp.pump { ShadowLog.getLogsForTag("MedicationCalculator").isNotEmpty() }
        shown("Weight (lbs)")
        assertEquals(0, compose.onAllNodesWithText("mg", substring = true).fetchSemanticsNodes().size)
    }
}
