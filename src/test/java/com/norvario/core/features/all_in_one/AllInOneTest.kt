/*
 * Checks the departments screen end to end. Favourites sort above the others, and starring a
 * department posts a register request. Unstarring asks for confirmation first and then posts an
 * unregister. Favourites survive in the cache for a new view model.
 */
package com.norvario.core.features.all_in_one

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllInOneTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = TestApp()

    /** Each row's name and star, top first. */
    private fun shown() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .map { n -> n.config[SemanticsProperties.Text].joinToString("") { it.text } }

    private fun star(name: String) = compose.onNodeWithText(name).performClick()

    /**
     * Bodies posted to push/<path>, read from a clone so the recorded buffer stays readable, and
     * sorted so the order of arrival does not matter.
     */
    private fun posted(path: String) = app.requestsTo("push/$path").map { it.body.clone().readUtf8() }.sorted()

    @Test
    fun favouritesComeFirstAndDeletingAsksFirst() {
        // Served as Clerk, Water, Parks, and the first check expects them sorted by name.
        app.answer("departments.json", """{"data": [{"id": "1", "name": "Clerk"}, {"id": "2", "name": "Water", "phone": "555"}, {"id": "3", "name": "Parks"}]}""")
            .answer("push/register", """{"success": true, "message": "Registered."}""")
            .answer("push/unregister", """{"success": true, "message": "Unregistered."}""")
        val activity = app.launch(
            """{"pushURL": "{{base}}push/", "homeSubmenu": "{{base}}home", "features": {"aio": {"type": "allInOne", "title": "Departments", "url": "{{base}}departments.json"}}}"""
        )
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["aio"]!!)
        TestApp.pump { shown().size == 3 }
        assertEquals(listOf("Clerk☆", "Parks☆", "Water☆"), shown())

        star("Water")
        star("Parks")
        // One register post per starred department. Afterwards the favourites lead, sorted by
        // name, followed by Clerk.
        TestApp.pump { posted("register").size == 2 }
        assertEquals(listOf("Parks★", "Water★", "Clerk☆"), shown())
        assertEquals(listOf("""{"department":"2"}""", """{"department":"3"}"""), posted("register"))

        // Tapping a starred row asks first, and Cancel closes the dialog and keeps the favourite.
        star("Water")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Remove").assertDoesNotExist()
        assertEquals(listOf("Parks★", "Water★", "Clerk☆"), shown())

        star("Water")
        // Confirming posts unregister for Water's id 2 and moves Water below Clerk among the
        // non-favourites.
        compose.onNodeWithText("Remove").performClick()
        TestApp.pump { posted("unregister").isNotEmpty() }
        assertEquals(listOf("Parks★", "Clerk☆", "Water☆"), shown())
        assertEquals(listOf("""{"department":"2"}"""), posted("unregister"))
        // Only Parks' id 3 is left in the cache.
        assertEquals(setOf("3"), TransactionCoordinator.instance.readCache<Set<String>>("allInOne", "favorites"))

        // A restart reads the favourites back from the cache.
        val again = AllInOneViewModel(app.base + "departments.json")
        // A fresh view model on the same feed reloads, and Parks keeps its favourite flag from the
        // cache.
        TestApp.pump { again.departments.size == 3 }
        assertEquals(listOf("Parks" to true, "Clerk" to false, "Water" to false), again.departments.map { it.name to it.isFavorite.value })
    }
}
