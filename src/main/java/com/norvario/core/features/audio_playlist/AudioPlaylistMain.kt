/*
 * Shows a downloaded audio and video playlist in Compose and starts the playback service for a
 * tapped item. onCreateView begins the download and returns a ComposeView at once. The list stays
 * empty until the delegate's receive stores the feed in a Compose state holder, which triggers
 * recomposition. A tap starts AudioPlayerService as a foreground service with the item's URL,
 * offset and loop flag, but only if the app's manifest requests a foreground-service permission.
 */
package com.norvario.core.features.audio_playlist

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.AudioVideoItem
import com.norvario.core.models.AudioVideoPlaylistFeed
import com.norvario.core.parsers.AudioPlaylistController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

/**
 * Reads the permissions the manifest declares, not runtime grants. Either foreground-service
 * permission is enough, and a manifest that declares none yields false.
 */
fun hasPermissionInManifest(context: Context): Boolean {
    val packageManager = context.packageManager
    val pkgInfo = packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_PERMISSIONS
    )
    val requestedPerms = pkgInfo.requestedPermissions ?: return false
    return requestedPerms.any {
        it == Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK || it == Manifest.permission.FOREGROUND_SERVICE
    }
}

/** The playlist at the "url" argument: each item with its status label; tapping one plays it. */
class AudioPlaylistFragment : OCVFragment() {
    /**
     * Read inside setContent, so assigning it recomposes the list; null renders nothing.
     */
    private val feed = mutableStateOf<AudioVideoPlaylistFeed?>(null)

    /**
     * Left empty because the view is built in onCreateView.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView {
        // The download runs each time the view is created. On failure only a toast is shown, and
        // the list stays empty.
        AudioPlaylistController(mAct).download(arguments["url"] as String, object : ReturnDelegate<AudioVideoPlaylistFeed> {
            override fun receive(value: AudioVideoPlaylistFeed) {
                feed.value = value
            }

            override fun error(error: String?) {
                mAct.displayToast("The playlist could not be loaded.")
            }
        })
        return ComposeView(requireContext()).apply {
            // Ties the composition's disposal to the fragment view's lifecycle rather than to
            // window detachment.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                feed.value?.let { playlist ->
                    LazyColumn(Modifier.fillMaxSize()) {
                        // The header item is added only when the feed has a title.
                        playlist.title?.let { item { Text(it, Modifier.padding(16.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold) } }
                        items(playlist.items) { item ->
                            val status = item.getStatus()
                            Row(Modifier.fillMaxWidth().clickable { play(item) }.padding(16.dp)) {
                                Text(item.title, Modifier.weight(1f))
                                // The label and its color come from AudioVideoStatus.
                                Text(status.statusTitle, color = status.color, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun play(item: AudioVideoItem) {
        val context = requireContext()
        // When neither permission is declared, the tap does nothing.
        if (hasPermissionInManifest(context)) {
            // The intent has no action, so the service takes its new-track path and calls
            // startForeground as this call requires.
            ContextCompat.startForegroundService(context, Intent(context, AudioPlayerService::class.java)
                .putExtra("audioURL", item.mediaURL)
                .putExtra("audioCurrentMilli", item.currentMilli)
                .putExtra("loop", item.loop))
        }
    }

    override fun onClick(v: View?) {}

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = AudioPlaylistFragment().also {
            it.setCoordinatorAct(activity)
            // The fragment's arguments are stored as one serializable entry under "args".
            it.setArguments(Bundle().apply { putSerializable("args", args) })
        }
    }
}
