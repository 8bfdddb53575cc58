package com.norvario.core.features.word_game

import java.io.Serializable

/** The game's words and its dictionary, keyed by word length. */
class WordGameFeed {
    var words: List<String>? = null
    var dictionary: Map<String, List<String>>? = null
}

/** What the game caches: the words and the dictionary's lists. */
class WordGameCache : Serializable {
    var words: List<String>? = null
    var dictionary: List<List<String>>? = null
}
