/*
 * Fetches one page by splitting the feed address into a Retrofit base address and a final path
 * segment. It runs the request on the IO scheduler and delivers the BlogItem, or the error's
 * message, on the main thread.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.models.BlogItem
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Fetches one page (a BlogItem) from its feed. */
class PageController(mAct: CoordinatorActivity) : Controller<BlogItem>(mAct) {
    override fun download(feed: String, onResult: ReturnDelegate<BlogItem>) {
        val api = getRetrofit(feed.substring(0, feed.lastIndexOf('/') + 1)).create(APICoordinator.API::class.java)
        api.getPageFeed(feed.substring(feed.lastIndexOf('/') + 1))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onResult.receive(it.data) }, { onResult.error(it.message) })
    }
}
