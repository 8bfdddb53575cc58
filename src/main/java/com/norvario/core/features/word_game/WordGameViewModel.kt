/*
 * Loads word game data into a state flow as soon as the view model is created. The constructor
 * reads a saved timestamp and picks one of three paths. With no timestamp, or one at least a week
 * old, it fetches the feed from the network and caches both the time and the words. Otherwise it
 * rebuilds the feed from the cached word data on the IO dispatcher. Observers read only
 * wordGameFeed, which holds an empty feed until one path publishes.
 */
package com.norvario.core.features.word_game

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import java.io.ObjectInputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WordGameViewModel(gameID: String, xAPIKey: String) : ViewModel() {

    /**
     * Starts as an empty feed, so collectors see a value before any load finishes.
     */
    private val _wordGameFeed: MutableStateFlow<WordGameFeed> = MutableStateFlow(WordGameFeed())
    val wordGameFeed: StateFlow<WordGameFeed>
        get() = _wordGameFeed
    private val transactionCoordinator = TransactionCoordinator.getInstance()

    init {
        Log.e("Game", "url is $gameID")
        // The game ID is split at "/public/": for "x/public/y" the base is "x/public/" and the
        // rest is "y", the same split the fetch paths use below. An ID without it is logged whole.
        Log.e("Game", "base url is ${gameID.substringBefore("/public/")}/public/")
        Log.e(
            "Game", "other part of url is ${
                gameID.substringAfter("/public/")
            }"
        )

        val currentTime = System.currentTimeMillis()
        // The file name is built from the package name and the URL-encoded key pair
        // "OCVGame1"/"CacheDate", the pair later given to transactionCoordinator.cache.
        val cacheDateFile = transactionCoordinator.activity.packageName + "_" +
            URLEncoder.encode("OCVGame1", "UTF-8") + "_" + URLEncoder.encode("CacheDate", "UTF-8")
        // Any failure, such as a missing file or an unreadable or mistyped object, yields null,
        // which sends the code down the fetch path.
        val cacheDate: Long? = try {
            transactionCoordinator.activity.openFileInput(cacheDateFile).use { fileStream ->
                ObjectInputStream(fileStream).use { objectStream ->
                    val cached = objectStream.readObject()
                    // Throwing here lets the catch turn an object of the wrong type into the same
                    // null result as a missing file.
                    if (cached !is Long) {
                        throw ClassCastException("Expected ${Long::class}, found ${cached::class}")
                    }
                    cached
                }
            }
        } catch (e: Exception) {
            OCVLog.d(
                "OCV - Caching Error",
                "Couldn't read cache for " + URLEncoder.encode("OCVGame1") + "_" + URLEncoder.encode("CacheDate")
            )
            null
        }
        // Cached words are reused for one week (in milliseconds)
        val cacheDatePlusTime = if (cacheDate != null) {
            // For example, a cacheDate of 1,000,000 gives an expiry of 605,800,000.
            cacheDate + 604800000
        } else {
            null
        }

        // With no readable timestamp, the feed is fetched only when a game ID is present; an empty
        // ID leaves the default empty feed.
        if (cacheDatePlusTime == null) {
            if (gameID != "") {
                viewModelScope.launch {
                    val feed = APICoordinator.createAPI(
                        "${
                            gameID.substring(
                                0,
                                gameID.indexOf("/public/")
                            )
                        }/public/"
                    ).getWordGame(
                        gameID.split("/public/")[1], xAPIKey
                    )
                    // The feed is published first, and then the new timestamp is cached ahead of
                    // the word data.
                    _wordGameFeed.value = feed.data
                    transactionCoordinator.cache("OCVGame1", "CacheDate", System.currentTimeMillis())
                    val cacheData = WordGameCache()
                    cacheData.words = feed.data.words
                    // Only the dictionary's values are stored; the keys are rebuilt when the cache
                    // is read back.
                    cacheData.dictionary = feed.data.dictionary!!.values.toList()
                    transactionCoordinator.cache("OCVGame1", "WordData", cacheData)
                }
            }
        } else if (currentTime >= cacheDatePlusTime) {
            if (gameID != "") {
                viewModelScope.launch {
                    val feed = APICoordinator.createAPI(
                        "${
                            gameID.substring(
                                0,
                                gameID.indexOf("/public/")
                            )
                        }/public/"
                    ).getWordGame(
                        gameID.split("/public/")[1], xAPIKey
                    )
                    _wordGameFeed.value = feed.data
                    transactionCoordinator.cache("OCVGame1", "CacheDate", System.currentTimeMillis())
                    val cacheData = WordGameCache()
                    cacheData.words = feed.data.words
                    cacheData.dictionary = feed.data.dictionary!!.values.toList()
                    transactionCoordinator.cache("OCVGame1", "WordData", cacheData)
                }
            }
        } else {
            // Reached only while the cached timestamp is under a week old; the file read runs on
            // the IO dispatcher.
            viewModelScope.launch(Dispatchers.IO) {
                val wordDataFile = transactionCoordinator.activity.packageName + "_" +
                    URLEncoder.encode("OCVGame1", "UTF-8") + "_" + URLEncoder.encode("WordData", "UTF-8")
                val cacheData: WordGameCache? = try {
                    transactionCoordinator.activity.openFileInput(wordDataFile).use { fileStream ->
                        ObjectInputStream(fileStream).use { objectStream ->
                            val cached = objectStream.readObject()
                            if (cached !is WordGameCache) {
                                throw ClassCastException("Expected ${WordGameCache::class}, found ${cached::class}")
                            }
                            cached
                        }
                    }
                } catch (e: Exception) {
                    OCVLog.d(
                        "OCV - Caching Error",
                        "Couldn't read cache for " + URLEncoder.encode("OCVGame1") + "_" + URLEncoder.encode("WordData")
                    )
                    // Unreadable word data leaves the empty feed.
                    return@launch
                }

                // The feed is rebuilt from the cached words and dictionary lists.
                val feed = WordGameFeed().apply {
                    words = cacheData!!.words
                    // Each list is keyed by the length of its first element as a string, so a list
                    // beginning with "cat" gets key "3".
                    dictionary = cacheData.dictionary!!.associateBy { it[0].length.toString() }
                }
                _wordGameFeed.value = feed
            }
        }
    }
}
