/*
 * Talks to the counter server with OkHttp: fetchLimits downloads total and limit values into the
 * shared CounterStorage, and uploadData posts the stored counter record. Both build the request
 * synchronously and then enqueue it, so results arrive on an OkHttp callback thread after the
 * synchronized method has returned. Upload responses are tied to the app-stop path through the
 * AppStop flag in the SmvDataCountManager preferences, which decides whether local counters are
 * cleared.
 */
package com.midedex.smvCounter

import android.content.Context
import com.squareup.okhttp.Callback
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class DataUploader(private val mContext: Context) {

    companion object {
        /**
         * Shared by all DataUploader instances; both methods and their callbacks read and write
         * through this one store.
         */
        private val storage = CounterStorage()
    }

    @Synchronized
    fun fetchLimits(url: String?) {
        var req: Request? = null
        var client: OkHttpClient? = null
        try {
            client = OkHttpClient()
            val builder = Request.Builder()
            builder.url(url)
            builder.get()
            builder.header("Accept", "text/html")

            req = builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        client!!.newCall(req).enqueue(object : Callback {
            // Network failures are ignored, so stored limits stay as they were.
            override fun onFailure(request: Request, e: IOException) {
            }

            override fun onResponse(response: Response) {
                val code = response.code()
                if (code == 200) {
                    val data_response = response.body().string()
                    val jObject: JSONObject?
                    try {
                        var total_data: Long
                        var limit_data: Long
                        // An empty body leaves stored values unchanged. For example,
                        // {"data":{"total_data":"500","limit_data":"2000"}} stores 500 and 2000. A
                        // body missing data, total_data or limit_data throws JSONException, which
                        // is only logged.
                        if (data_response != "") {
                            jObject = JSONObject(data_response)
                            val data = jObject.getJSONObject("data")

                            total_data = data.getString("total_data").toLong()
                            limit_data = data.getString("limit_data").toLong()
                            storage.putValue(mContext, "total_data", total_data)
                            storage.putValue(mContext, "limit_data", limit_data)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } else response.body().close()
            }
        })
    }

    @Synchronized
    fun uploadData(url: String?, token: String?) {
        var req: Request? = null
        var client: OkHttpClient? = null
        try {
            val jsonAppObj = storage.readFileText(mContext)
            val jsonObj = JSONObject(jsonAppObj)
            // Remove some data from upload
            jsonObj.remove("sessions")
            // Besides sessions and limit_data, these are the keys SessionRestorer reads back;
            // removing them from this parsed copy leaves the stored record untouched.
            jsonObj.remove("session_data")
            jsonObj.remove("limit_data")
            jsonObj.remove("content_video")
            jsonObj.remove("content_tv")
            jsonObj.remove("content_radio")
            jsonObj.remove("image_Total_Data")
            jsonObj.remove("video_Total_Data")
            jsonObj.remove("radio_Total_Data")

            var jsonData = jsonObj.toString()
            jsonData = jsonData.replace("\n", "").replace("\r", "")

            client = OkHttpClient()
            // Connect and read each time out after 2 seconds, which routes to onFailure, where
            // counters and the AppStop flag are left as they are.
            client.setConnectTimeout(2, TimeUnit.SECONDS)
            client.setReadTimeout(2, TimeUnit.SECONDS)

            val body = RequestBody.create(
                MediaType.parse("application/json"),
                jsonData
            )
            val builder = Request.Builder()
            builder.url(url)
            builder.post(body)

            req = builder.build()
        } catch (e: Exception) {
            // A record that does not load or parse is not uploaded
            e.printStackTrace()
            return
        }
        client!!.newCall(req).enqueue(object : Callback {
            override fun onFailure(request: Request, e: IOException) {
            }

            override fun onResponse(response: Response) {
                val res = response.body().string()

                val counterStorage = CounterStorage()
                val sharedPreferences = mContext.getSharedPreferences("SmvDataCountManager", Context.MODE_PRIVATE)
                // Counters are cleared only when an app stop asked for this upload and the server
                // accepted it; an error status keeps them, and the flag, for the next upload.
                if (response.isSuccessful && sharedPreferences.getBoolean("AppStop", false)) {
                    counterStorage.clearData(mContext)
                    // Reset appStop flag
                    val edit = sharedPreferences.edit()
                    edit.putBoolean("AppStop", false)
                    edit.apply()
                }
            }
        })
    }
}
