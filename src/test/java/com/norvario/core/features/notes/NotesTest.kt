/*
 * Checks notes through the screen and NotesViewModel. New notes go on top, and an edited note
 * moves to the top with its new text. A deleted note disappears. The list a fresh view model reads
 * must match what the screen shows. The last part collects the view model's flow. It shows that
 * collection first delivers the current list, then the new list after each save and each delete.
 */
package com.norvario.core.features.notes

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norvario.core.TestApp
import com.norvario.core.manifest.runners.ManifestActionRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Each listed note's title, description and date, top first. */
    private fun listed() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .map { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }.filter { it.size == 3 }

    private fun save(title: String, desc: String) {
        compose.onNodeWithText("Title").performTextReplacement(title)
        compose.onNodeWithText("Description").performTextReplacement(desc)
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun notesAreSavedEditedDeletedAndKept() {
        val activity = TestApp().launch("""{"homeSubmenu": "{{base}}home", "features": {"notes": {"type": "notes", "title": "Notes"}}}""")
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["notes"]!!)
        // Waits for the first clickable node as the sign that the notes screen is composed.
        TestApp.pump { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        save("Milk", "2 litres")
        save("Eggs", "a dozen")
        // A new view model instance reads the same stored notes, so its list must match the
        // screen, dates included.
        val cached = NotesViewModel().noteData.value
        assertEquals(cached.map { listOf(it.title, it.desc, it.date) }, listed())
        assertEquals(listOf("Eggs", "Milk"), listed().map { it[0] })

        compose.onNodeWithText("Milk").performClick()
        compose.onNodeWithText("Title").assertTextContains("Milk")
        compose.onNodeWithText("Description").performTextReplacement("3 litres")
        compose.onNodeWithText("Save").performClick()
        // The edited Milk note now sits above Eggs.
        assertEquals(listOf(listOf("Milk", "3 litres"), listOf("Eggs", "a dozen")), listed().map { it.take(2) })

        compose.onNodeWithText("Eggs").performClick()
        compose.onNodeWithText("Delete").performClick()
        assertEquals(listOf("Milk"), listed().map { it[0] })
        assertEquals(listOf("Milk"), NotesViewModel().noteData.value.map { it.title })

        // Saving and deleting emit to the flow's collectors.
        val model = NotesViewModel()
        val seen = mutableListOf<List<String>>()
        // The Unconfined dispatcher runs the collector at once on each emission, so seen is filled
        // before the assertion with no waiting.
        model.noteData.onEach { list -> seen += list.map { it.title } }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        model.titleText.value = "Tea"
        model.saveNote()
        // Sets the card being edited to the newest note, Tea, so deleteNote removes that one.
        model.editingCard.value = model.noteData.value[0]
        model.deleteNote()
        // The first entry is the list that already existed when collection began.
        assertEquals(listOf(listOf("Milk"), listOf("Tea", "Milk"), listOf("Milk")), seen)
    }
}
