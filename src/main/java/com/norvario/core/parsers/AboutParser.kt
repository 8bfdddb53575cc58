/*
 * Loads the about page. It reads aboutFeed from the current ManifestActivity's manifest, downloads
 * it with PageController and wraps the single BlogItem as a one-element Vector of OCVItem. A
 * missing feed and a download error both reach the caller through onResult.error.
 */
package com.norvario.core.parsers

import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.BlogItem
import com.norvario.core.models.OCVItem
import com.norvario.core.transactions.ReturnDelegate
import java.util.Vector

/** Fetches the about page from the feed that the manifest names for it. */
object AboutParser {
    @JvmStatic
    fun parse(onResult: ReturnDelegate<Vector<OCVItem>>) {
        // The cast throws if the coordinator's activity is not a ManifestActivity.
        val activity = TransactionCoordinator.getInstance().activity as ManifestActivity
        val feed = activity.manifest?.aboutFeed
        if (feed.isNullOrEmpty()) {
            onResult.error("The manifest names no about feed.")
            return
        }
        PageController(activity).download(feed, object : ReturnDelegate<BlogItem> {
            override fun receive(value: BlogItem) {
                onResult.receive(Vector(listOf(OCVItem(value))))
            }

            override fun error(error: String?) {
                onResult.error(error)
            }
        })
    }
}
