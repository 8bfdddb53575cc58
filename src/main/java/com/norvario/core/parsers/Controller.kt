package com.norvario.core.parsers

import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.transactions.ReturnDelegate
import retrofit2.Retrofit

/** Downloads one kind of feed and hands the result to a ReturnDelegate on the main thread. */
abstract class Controller<T>(val mAct: CoordinatorActivity) {
    abstract fun download(feed: String, onResult: ReturnDelegate<T>)

    fun getRetrofit(baseURL: String): Retrofit = APICoordinator.retrofit(baseURL)
}
