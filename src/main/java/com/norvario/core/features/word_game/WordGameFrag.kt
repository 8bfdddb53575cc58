/*
 * Shows the size of the word game feed as one line of text in a ComposeView. A WordGameViewModel
 * made through WordGameViewModelInitializer from this fragment supplies wordGameFeed. Collecting
 * that flow redraws the text whenever the feed changes.
 */
package com.norvario.core.features.word_game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs

/** The word game's feed ("url", "xAPIKey"): loading until it comes, then how many words and dictionary entries it holds. */
class WordGameFrag : OCVFragment() {

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The initializer is used only when the fragment has no model of this type yet,
                // and later recompositions and recreations reuse that model.
                val vm: WordGameViewModel = viewModel(factory = viewModelProviderFactoryOf(WordGameViewModelInitializer(this@WordGameFrag)))
                val feed by vm.wordGameFeed.collectAsState()
                // The local copy lets the compiler treat words as non-null after the check, which
                // the mutable words property would not allow.
                val words = feed.words
                // Entries are summed over all the dictionary's lists, and a null dictionary counts
                // as 0: lists of 2 and 1 words give 3 entries.
                Text(
                    if (words == null) "Loading…"
                    else "${words.size} words, ${feed.dictionary.orEmpty().values.sumOf { it.size }} dictionary entries",
                    Modifier.padding(16.dp),
                )
            }
        }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            WordGameFrag().also {
                it.setCoordinatorAct(activity)
                it.setArguments(Bundle().apply { putSerializable("args", args) })
            }
    }
}
