package com.norvario.core.models

import com.norvario.core.features.audio_playlist.AudioVideoStatus
import java.io.Serializable

/** One playlist entry; status names its AudioVideoStatus. */
data class AudioVideoItem(
    val title: String = "",
    val mediaURL: String = "",
    val status: String = "NEW",
) : Serializable {
    fun getStatus(): AudioVideoStatus = AudioVideoStatus.entries.firstOrNull { it.name == status } ?: AudioVideoStatus.NEW
}

data class AudioVideoPlaylistFeed(
    val title: String? = null,
    val items: List<AudioVideoItem> = emptyList(),
) : Serializable
