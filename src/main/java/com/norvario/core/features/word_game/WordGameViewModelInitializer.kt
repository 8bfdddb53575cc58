/*
 * Builds a WordGameViewModel from the fragment's arguments, using "url" as the game ID, empty when
 * absent, and "xAPIKey" as the key.
 */
package com.norvario.core.features.word_game

internal class WordGameViewModelInitializer(private val frag: WordGameFrag) :
    () -> WordGameViewModel {
    override fun invoke(): WordGameViewModel {
        val apiURL = frag.arguments.get("url") as String? ?: ""
        val apiKey = frag.arguments.get("xAPIKey") as String
        return WordGameViewModel(apiURL, apiKey)
    }
}
