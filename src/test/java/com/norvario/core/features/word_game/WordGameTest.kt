/*
 * Checks the word game's weekly cache. The first open fetches the feed with the feature's API key
 * header and caches the words and a timestamp under the OCVGame1 group. Opens within a week read
 * that cache. A week-old timestamp makes the game fetch again. A missing url, or a fresh timestamp
 * with no cached words, leaves the screen loading and sends no request.
 */
package com.norvario.core.features.word_game

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.norvario.core.TestApp
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordGameTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = TestApp().answer(
        PATH, """{"data": {"words": ["crane", "slate"], "dictionary": {"5": ["crane", "slate", "trace"], "4": ["cart"]}}}"""
    )
    private val cache = TransactionCoordinator.getInstance()
    private val activity: ManifestActivity = app.launch(
        """{"features": {"game": {"type": "wordGame", "url": "{{base}}$PATH", "xAPIKey": "k2"}, "bare": {"type": "wordGame", "xAPIKey": "k2"}}, "homeSubmenu": "{{base}}home"}"""
    )

    private fun open() {
        ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features["game"]!!)
        compose.waitForIdle()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2 words, 4 dictionary entries").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * True when the cache timestamp was written within the last minute, that is by this test's own
     * fetch.
     */
    private fun cachedRecently() = System.currentTimeMillis() - cache.readCache<Long>("OCVGame1", "CacheDate")!! < 60_000

    @Test
    fun firstOpenFetchesAndCachesThenTheWeekReadsTheCache() {
        open()
        assertEquals("k2", app.requestsTo(PATH).single().getHeader("X-API-Key"))
        assertTrue(cachedRecently())
        assertEquals(listOf("crane", "slate"), cache.readCache<WordGameCache>("OCVGame1", "WordData")!!.words)
        open()
        assertEquals(1, app.requestsTo(PATH).size)
    }

    @Test
    fun aWeekOldCacheFetchesAgain() {
        // 8 times 86,400,000 ms puts the timestamp eight days back, past a week.
        cache.cache("OCVGame1", "CacheDate", System.currentTimeMillis() - 8 * 86_400_000L)
        open()
        assertEquals(1, app.requestsTo(PATH).size)
        assertTrue(cachedRecently())
    }

    @Test
    fun noURLOrUnreadableCachedWordsLeaveTheEmptyFeed() {
        listOf("bare", "game").forEach {
            ManifestActionRunner.getInstance().runFeature(activity.manifest!!, activity.manifest!!.features[it]!!)
            TestApp.pump { compose.onAllNodesWithText("Loading…").fetchSemanticsNodes().isNotEmpty() }
            // Each run sets the timestamp to now but stores no words, so the next open sees a
            // fresh date with nothing readable.
            cache.cache("OCVGame1", "CacheDate", System.currentTimeMillis())
        }
        // The pause gives any stray fetch time to reach the server before the request count is
        // checked.
        Thread.sleep(500)
        assertEquals(0, app.requestsTo(PATH).size)
    }

    companion object {
        const val PATH = "games/public/wordle"
    }
}
