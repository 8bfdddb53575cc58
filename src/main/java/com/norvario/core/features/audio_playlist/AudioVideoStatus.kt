/*
 * Gives each playback status the label and Compose color shown beside a playlist item.
 */
package com.norvario.core.features.audio_playlist

import androidx.compose.ui.graphics.Color

enum class AudioVideoStatus(val statusTitle: String, val color: Color) {
    /**
     * NOT_STARTED and NEW share one color, so only their labels differ.
     */
    NOT_STARTED("NOT STARTED", Color(android.graphics.Color.parseColor("#000000"))),
    IN_PROGRESS("IN PROGRESS", Color(android.graphics.Color.parseColor("#E69F00"))),
    COMPLETED("COMPLETED", Color(android.graphics.Color.parseColor("#009E73"))),
    NEW("NEW", Color(android.graphics.Color.parseColor("#000000")))
}
