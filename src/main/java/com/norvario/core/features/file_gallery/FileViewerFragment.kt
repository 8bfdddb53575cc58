/*
 * Fetches the file list in onCreate through FileViewerController and keeps it in Compose state.
 * The ComposeView built in onCreateView shows the files once they arrive and keeps them across
 * view rebuilds. Success and failure both hide the loading indicator, and a failure's text is
 * drawn above the list. Each title is a full-width clickable row that hands the file's URL to the
 * system as an ACTION_VIEW intent.
 */
package com.norvario.core.features.file_gallery

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.parsers.FileViewerController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

/** The files of the feed at the "url" argument by title; a tap opens the file's URL in a viewer app. */
class FileViewerFragment : OCVFragment() {
    /**
     * Starts empty, so the list draws nothing before the feed arrives or after a failure.
     */
    private val files = mutableStateOf<List<FileGalleryItem>>(emptyList())
    private val failure = mutableStateOf<String?>(null)

    override fun setLayoutID() {}
    override fun onViewInflated() {}
    override fun onClick(v: View?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mAct is set by onAttach, which runs before onCreate.
        mAct.startLoading()
        FileViewerController(mAct).download(arguments["url"] as String, object : ReturnDelegate<List<FileGalleryItem>> {
            override fun receive(value: List<FileGalleryItem>) {
                // Assigning a new list triggers recomposition of the Column.
                files.value = value
                finishLoading()
            }

            override fun error(error: String?) {
                // A null error text shows nothing.
                failure.value = error
                finishLoading()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ComposeView(requireContext()).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                failure.value?.let { Text(it) }
                // Padding is applied after clickable, so the whole padded row responds to taps.
                files.value.forEach { file ->
                    Text(file.title, Modifier.fillMaxWidth().clickable {
                        // If no installed app handles the URL, startActivity throws
                        // ActivityNotFoundException.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(file.url)))
                    }.padding(vertical = 12.dp))
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = FileViewerFragment().also {
            it.setCoordinatorAct(activity)
            it.arguments = Bundle().apply { putSerializable("args", args) }
        }
    }
}
