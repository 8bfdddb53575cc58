/*
 * Builds the notes screen in Compose over a NotesViewModel that owns the typed title and
 * description, the note being edited and the note list. The fields write straight into the model.
 * Tapping a listed note copies its text into the fields and marks it as editingCard, which shows
 * Delete. Save and Delete call into the model and then clear editingCard, which returns the fields
 * to new-note mode. The list redraws whenever noteData emits.
 */
package com.norvario.core.features.notes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

/** Title and description fields with Save (and Delete while editing) over the notes, newest first. */
class NotesFragment : OCVFragment() {

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // No factory is passed, so the default one creates the model. The model is kept in
                // the fragment's ViewModelStore and keeps the fields through configuration
                // changes.
                val model: NotesViewModel = viewModel()
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    TextField(model.titleText.value, { model.titleText.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
                    TextField(model.descText.value, { model.descText.value = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
                    Row {
                        // saveNote runs while editingCard still holds the note being edited, and
                        // only then is edit mode cleared. Save stays disabled while both fields
                        // are blank, whitespace included, so a note needs text in at least one of
                        // them.
                        Button({
                            model.saveNote()
                            model.editingCard.value = null
                        }, enabled = model.titleText.value.isNotBlank() || model.descText.value.isNotBlank()) { Text("Save") }
                        // Delete exists only in edit mode, so this button always calls deleteNote
                        // with a note in editingCard.
                        if (model.editingCard.value != null) {
                            Button({
                                model.deleteNote()
                                model.editingCard.value = null
                            }, Modifier.padding(start = 8.dp)) { Text("Delete") }
                        }
                    }
                    model.noteData.collectAsState().value.forEach { note ->
                        Column(Modifier.fillMaxWidth().clickable {
                            model.editingCard.value = note
                            model.titleText.value = note.title
                            model.descText.value = note.desc
                        }.padding(vertical = 8.dp)) {
                            Text(note.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text(note.desc)
                            Text(note.date, fontSize = 12.sp, color = Color.Gray)
                        }
                    }
                }
            }
        }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            NotesFragment().also {
                it.setCoordinatorAct(activity)
                it.arguments = Bundle().apply { putSerializable("args", args) }
            }
    }
}
