/*
 * Keeps a list of notes in a StateFlow, newest first, along with the title and description fields
 * for the note being written and the card being edited. The list is read from the
 * TransactionCoordinator cache under "NotesII"/"MyNotes" when the view model is created, and it is
 * written back there after each save or delete. Saving while a card is being edited replaces that
 * card with a new note at the top, stamped with the current time.
 */
package com.norvario.core.features.notes

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.norvario.core.base.coordinators.TransactionCoordinator
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NotesViewModel: ViewModel() {
    private val _noteData: MutableStateFlow<MutableList<NoteDataItem>> = MutableStateFlow(mutableListOf())

    val titleText = mutableStateOf("")

    val descText = mutableStateOf("")

    val editingCard = mutableStateOf<NoteDataItem?>(null)

    val noteData: StateFlow<List<NoteDataItem>>
        get() = _noteData.asStateFlow()

    init {
        TransactionCoordinator.instance.readCache<List<NoteDataItem>>("NotesII", "MyNotes")
            ?.let { _noteData.value = it.toMutableList() }
    }

    fun saveNote() {
        editingCard.value?.let {
            // This drops the first entry equal to the editing card; editingCard itself stays set.
            _noteData.value = _noteData.value.toMutableList().apply { remove(it) }
        }

        // Each change sets a new list, so the StateFlow emits it to its collectors.
        _noteData.value = _noteData.value.toMutableList().apply { add(0, NoteDataItem(title = titleText.value, desc = descText.value, date = getCurrentTime())) }

        titleText.value = ""
        descText.value = ""

        cacheNotes()
    }

    fun deleteNote() {
        // If editingCard is null, nothing matches, and the same notes are set again as a new list.
        _noteData.value = _noteData.value.toMutableList().apply { remove(editingCard.value) }
        titleText.value = ""
        descText.value = ""
        cacheNotes()
    }


    private fun cacheNotes() {
        TransactionCoordinator.instance.cache("NotesII", "MyNotes", noteData.value)
    }

    fun getCurrentTime(): String  {
        // The pattern gives month/day/year and 12-hour time with AM/PM, in the default locale and
        // time zone.
        val dateFormat = SimpleDateFormat("M/d/yyyy h:mm a")
        val date = Date()
        return dateFormat.format(date)
    }
}
