/*
 * Exercises the audio playlist feature. The list shows each item's status label, and a tap starts
 * AudioPlayerService with the item's address, start position and loop flag. A failed download
 * shows a toast. The service plays from a given position, loops, answers its notification's Play,
 * Pause and Stop actions and switches to a newly sent track.
 */
package com.norvario.core.features.audio_playlist

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norvario.core.TestApp
import com.norvario.core.manifest.runners.ManifestActionRunner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioPlaylistTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Serves a two-item playlist with the given status code, launches with a one-section home
     * submenu and opens the talks feature directly through the shared runner.
     */
    private fun open(code: Int): TestApp {
        val app = TestApp().answer("playlist.json", """{"data": {"title": "Talks", "items": [
            {"title": "Intro", "mediaURL": "{{base}}intro.mp3", "status": "COMPLETED"},
            {"title": "Part 2", "mediaURL": "{{base}}part2.mp3", "status": "IN_PROGRESS", "currentMilli": 4000, "loop": true}]}}""", code)
        val activity = app.launch("""{"title": "Town", "homeSubmenu": "home", "submenus": {"home": {"sections": [{"type": "header", "title": "Home"}]}},
            "features": {"talks": {"type": "audioPlaylist", "title": "Talks", "url": "{{base}}playlist.json"}}}""")
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["talks"]!!)
        return app
    }

    @Test
    fun listShowsStatusLabelsAndATapStartsTheService() {
        val app = open(200)
        // The label shows a space where the status name has an underscore.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("IN PROGRESS").fetchSemanticsNodes().isNotEmpty() }
        listOf("Talks", "Intro", "COMPLETED").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Part 2").performClick()
        // Part 2's extras carry its address, its saved 4000 ms position and loop set to true.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AudioPlayerService::class.java.name, started.component!!.className)
        assertEquals(app.base + "part2.mp3", started.getStringExtra("audioURL"))
        assertEquals(4000, started.getIntExtra("audioCurrentMilli", 0))
        assertTrue(started.getBooleanExtra("loop", false))
    }

    @Test
    fun aFailedDownloadTellsTheUser() {
        // The playlist request is answered with a 500.
        open(500)
        TestApp.pump { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The playlist could not be loaded.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun servicePlaysFromTheGivenMilliPausesStopsAndLoops() {
        // Both tracks are registered with the shadow player as 10 000 ms long with a 100 ms
        // preparation delay, so they can be prepared.
        val (url, next) = listOf("a", "b").map { "http://127.0.0.1/$it.mp3" }
            .onEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(10_000, 100)) }
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Builds the service with the first track at 9000 ms and runs one start command.
        fun start(loop: Boolean) = Robolectric.buildService(AudioPlayerService::class.java,
            Intent().putExtra("audioURL", url).putExtra("audioCurrentMilli", 9000).putExtra("loop", loop)).create().startCommand(0, 1)
        // Reads the private mediaPlayer field by reflection so its shadow can be inspected.
        fun player(service: AudioPlayerService) =
            AudioPlayerService::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(service) as MediaPlayer

        val looping = shadowOf(player(start(true).get()))
        idle(100)
        // Once the 100 ms preparation is over, playback has started at the requested 9000 ms.
        assertEquals(State.STARTED to 9000, looping.state to looping.currentPositionRaw)
        idle(1500) // past the end at 10 s: starts again from 0
        assertTrue(looping.state == State.STARTED && looping.currentPositionRaw < 1000)

        val controller = start(false)
        val service = controller.get()
        val player = shadowOf(player(service))
        val actions = shadowOf(service).lastForegroundNotification.actions
        assertEquals(listOf("Play", "Pause", "Stop"), actions.map { it.title.toString() })
        // Replays an action's saved intent as a new start command with a fresh start id, then
        // idles 200 ms.
        fun tap(i: Int) = controller.withIntent(shadowOf(actions[i].actionIntent).savedIntent).startCommand(0, i + 2).also { idle(200) }
        idle(200)
        // Index 1 is Pause, and the position must not have gone back.
        tap(1)
        assertTrue(player.state == State.PAUSED && player.currentPositionRaw >= 9000)
        tap(0)
        assertEquals(State.STARTED, player.state)
        // A track chosen after Play is played.
        controller.withIntent(Intent().putExtra("audioURL", next)).startCommand(0, 9)
        idle(200)
        assertEquals(State.STARTED to DataSource.toDataSource(next), player.state to player.dataSource)
        // Stop makes the service stop itself and leave the foreground, and destroying it then
        // takes the player to END.
        tap(2)
        assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
        controller.destroy()
        assertEquals(State.END, player.state)
    }
}
