/*
 * Holds one note's title, description and date as text, serializable.
 */
package com.norvario.core.features.notes

import java.io.Serializable

data class NoteDataItem(val title: String, val desc: String, val date: String) : Serializable
