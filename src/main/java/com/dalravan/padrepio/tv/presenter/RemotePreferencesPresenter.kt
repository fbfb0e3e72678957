package com.dalravan.padrepio.tv.presenter

import com.dci.dev.ktimber.logDebug
import com.dalravan.padrepio.tv.network.client.RetryCallback
import com.dalravan.padrepio.tv.network.models.RemotePreferences
import com.dalravan.padrepio.tv.view.SmvErrorListener
import retrofit2.Call
import retrofit2.Response

class RemotePreferencesPresenter(val remote: SmvErrorListener) : BasePresenter(remote) {

    fun fetchRemotePreferences(environment: String) {
        logDebug("getRemotePreferences is invoked")
        logDebug("getRemotePreferences :$environment")
        getApi()!!.getPref(environment).enqueue(object : RetryCallback<RemotePreferences?>() {
            override fun onResponse(
                call: Call<RemotePreferences?>,
                response: Response<RemotePreferences?>
            ) {
                // A response without a body (an HTTP error) or without data reports an error only.
                if (response.body()?.data == null) remote.onError(Throwable("No config found"))
                else remote.onPreferencesLoaded(response.body()!!)
            }

            override fun onFailure(
                call: Call<RemotePreferences?>,
                t: Throwable
            ) {
                // Offline failures are matched by exception message; any other failure is retried
                // while canRetry holds, and reaches onError once it is false.
                if (t.message == "NoConnectivity") {
                    remote.onNoConnectivity()
                } else if (!canRetry) {
                    remote.onError(t)
                } else {
                    retry(call)
                }
            }
        })
    }
}
