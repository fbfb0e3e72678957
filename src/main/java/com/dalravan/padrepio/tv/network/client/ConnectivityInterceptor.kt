package com.dalravan.padrepio.tv.network.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.google.android.exoplayer2.util.Util
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * OkHttp interceptor that checks the internet connection before performing network's requests;
 * without one the request fails with an IOException whose message is "NoConnectivity"
 */
class ConnectivityInterceptor(private var context: Context) : Interceptor {

    /**
     * Returns true if internet Connectivity is available
     *
     * @param context context
     * @return status
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork and getNetworkCapabilities need API 23; older devices use the deprecated
        // NetworkInfo check.
        if (Util.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // Wi-Fi, cellular or Ethernet counts as available; other transports give false.
            return capabilities != null &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        }
        @Suppress("DEPRECATION")
        val activeNetwork = connectivityManager.activeNetworkInfo
        @Suppress("DEPRECATION")
        return activeNetwork != null && activeNetwork.isConnected
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isNetworkAvailable(context)) throw IOException("NoConnectivity")
        val requestBuilder: Request.Builder = chain.request().newBuilder()
        return chain.proceed(requestBuilder.build())
    }
}
