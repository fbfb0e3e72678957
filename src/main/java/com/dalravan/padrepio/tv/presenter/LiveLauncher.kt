package com.dalravan.padrepio.tv.presenter

import com.dalravan.padrepio.tv.network.SmvApi
import com.dalravan.padrepio.tv.network.models.AddressIp
import com.dalravan.padrepio.tv.network.models.ElementsItem
import com.dalravan.padrepio.tv.network.models.SmvPadrePioAdsResponse
import com.dalravan.padrepio.tv.view.SmvEventListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveLauncher {

    /**
     * Both requests are queued on a fresh client built here; only the ads result ever reaches
     * videoView.
     */
    fun loadAds(videoView: SmvEventListener) {
        val api = SmvApi.createApi()
        api.ip.enqueue(IpCallback())
        api.getAdsVideos().enqueue(AdsCallback(videoView))
    }

    class IpCallback : Callback<AddressIp?> {
        override fun onResponse(call: Call<AddressIp?>, response: Response<AddressIp?>) {}
        override fun onFailure(call: Call<AddressIp?>, t: Throwable) {}
    }


    class AdsCallback(private val videoView: SmvEventListener) : Callback<SmvPadrePioAdsResponse?> {
        override fun onResponse(call: Call<SmvPadrePioAdsResponse?>, response: Response<SmvPadrePioAdsResponse?>) {
            val links = HashMap<String, String>()
            val smvPadrePioAdsResponse = response.body()
            // Each element maps its cell title to its vod id; a repeated title keeps the last id,
            // and a null id is stored as the string "null".
            // An HTTP error (no body) or a reply without data or elements gives no links.
            for (el: ElementsItem? in smvPadrePioAdsResponse?.data?.elements.orEmpty()) {
                links[el?.cell?.title!!] = el.vod?.id.toString()
            }
            // An empty element list is reported as an ads error, not as an empty set.
            if (links.isEmpty()) videoView.onAdsError() else videoView.onAdsLoaded(links)
        }

        override fun onFailure(call: Call<SmvPadrePioAdsResponse?>, t: Throwable) { videoView.onAdsError() }
    }
}
