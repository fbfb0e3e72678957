/*
 * Gives presenters an API fetched once, at construction, from the shared ApiClient using the
 * view's context.
 */
package com.dalravan.padrepio.tv.presenter

import com.dalravan.padrepio.tv.network.SmvApi
import com.dalravan.padrepio.tv.network.client.ApiClient
import com.dalravan.padrepio.tv.view.BaseView

open class BasePresenter(baseView: BaseView) {

    /**
     * Instance of SMVApi
     */
    private var api: SmvApi? = ApiClient.DEFAULT.getInstance()?.getApi(baseView.getContext())

    fun getApi() = api
}
