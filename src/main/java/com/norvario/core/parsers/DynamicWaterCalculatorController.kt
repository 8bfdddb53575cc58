/*
 * Fetches a water calculator feed by splitting the location at its last slash into a Retrofit base
 * URL and a request path. It requests the feed on the IO scheduler and hands the data or the error
 * message to onResult on the main thread.
 */
package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.features.dynamic_water_calculator.WaterCalcFeed
import com.norvario.core.transactions.ReturnDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DynamicWaterCalculatorController(mAct: CoordinatorActivity): Controller<WaterCalcFeed>(mAct) {

    override fun download(feed: String, onResult: ReturnDelegate<WaterCalcFeed>) {
        var disposableRef: Disposable? = null
        val baseURL = feed.substring(0, feed.lastIndexOf('/') + 1)
        val api =
            getRetrofit(baseURL).create(APICoordinator.API::class.java)
        val url = feed.substring(feed.lastIndexOf('/') + 1)
        disposableRef = api
            .getWaterCalcFeed(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only the response's data field reaches the caller; the wrapper around it is
                // dropped here.
                onResult.receive(it.data)
                // disposableRef is set once subscribe returns, so the null-safe call skips
                // disposal if the result arrives first.
                disposableRef?.dispose()
            },{
                // Throwable.message is nullable, so onResult.error receives null when the failure
                // carries no message.
                onResult.error(it.message)
                disposableRef?.dispose()
            })
    }
}
