package com.norvario.core.models

import com.norvario.core.features.audio_playlist.AudioVideoStatus

/**
 * One playlist entry: status names its AudioVideoStatus; playback starts at currentMilli and
 * starts again at the end when loop is set.
 */
data class AudioVideoItem(
    val title: String = "",
    val mediaURL: String = "",
    val status: String = "NEW",
    val currentMilli: Int = 0,
    val loop: Boolean = false,
) {
    fun getStatus(): AudioVideoStatus = AudioVideoStatus.entries.firstOrNull { it.name == status } ?: AudioVideoStatus.NEW
}

data class AudioVideoPlaylistFeed(val title: String? = null, val items: List<AudioVideoItem> = emptyList())
