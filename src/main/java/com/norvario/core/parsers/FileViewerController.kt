package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.features.file_gallery.FileGalleryItem
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FileViewerController(mAct: CoordinatorActivity) : Controller<List<FileGalleryItem>>(mAct) {


    /**
     * This method is responsible for downloading the file feed data and then passing it
     * back to the onResult delegate, or its error message on failure.
     *
     * @param feed The feed location string
     */
    override fun download(feed: String, onResult: ReturnDelegate<List<FileGalleryItem>>) {
        // A nullable var lets the callbacks dispose the subscription that this same assignment
        // creates.
        var disposableRef: Disposable? = null
        val baseURL = feed.substring(0, feed.lastIndexOf('/') + 1)
        val api = getRetrofit(baseURL).create(APICoordinator.API::class.java)
        val url = feed.substring(feed.lastIndexOf('/') + 1)

        disposableRef = api
            .getPDFFeed(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ results ->
                onResult.receive(results.data);
                // Null if the callback runs before subscribe returns, in which case disposal is
                // skipped.
                disposableRef?.dispose()
            }, { error ->
                onResult.error(error.message)
                disposableRef?.dispose()
            })


    }
}
