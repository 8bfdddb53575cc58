/*
 * Downloads an audio/video playlist feed from one location string by splitting it into a Retrofit
 * base URL and a request path. The call runs on the IO scheduler, and the feed's data or the error
 * message reaches onResult on the Android main thread.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.AudioVideoPlaylistFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AudioPlaylistController(mAct: CoordinatorActivity): Controller<AudioVideoPlaylistFeed>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<AudioVideoPlaylistFeed>) {
        var disposableRef: Disposable? = null
        // The "+ 1" keeps the slash in the base, so "a/b/list.json" gives base "a/b/" and path
        // "list.json"; with no slash, lastIndexOf returns -1, the base is empty and the path is
        // the whole string.
        val baseURL = feed.substring(0, feed.lastIndexOf('/') + 1)
        val api =
                getRetrofit(baseURL).create(APICoordinator.API::class.java)
        val url = feed.substring(feed.lastIndexOf('/') + 1)
        disposableRef = api
            .getAudioPlaylistFeed(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onResult.receive(it.data)
                disposableRef?.dispose()
            },{
                onResult.error(it.message)
                disposableRef?.dispose()
            })
    }
}
