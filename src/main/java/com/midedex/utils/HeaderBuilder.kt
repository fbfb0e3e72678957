/*
 * Gathers device, OS and display facts into a map keyed by AnalyticsParam for analytics headers.
 * init must come first: it stores the context that the screen getters dereference with !!, stores
 * the GAID flag that toParamMap dereferences, then fills the map through collectInfo. toParamMap
 * then copies that map into a string-keyed map using each param's key. The connection-type and
 * locale helpers are static and take their own context.
 */
package com.midedex.utils

import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.midedex.models.AnalyticsParam
import java.util.Locale
import java.util.TimeZone

class HeaderBuilder {

    /**
     * collectInfo writes into this map and returns the same instance, so each call refreshes the
     * values in place, notably TIMESTAMP.
     */
    private var infoMap : HashMap<AnalyticsParam,String>? = HashMap()
    private var gaidEnabled : Boolean? = null
    private var context : Context? = null

    companion object {
        private val TAG = HeaderBuilder::class.java.simpleName

        /**
         * Walks the networks in array order and returns on the first connected WIFI or MOBILE one,
         * so which wins depends on that order. None connected gives "NOT CONNECTION", and any
         * exception, including the cast failing on a null context, gives "UNKNOWN".
         */
        fun getConnectionType(context: Context?): String {
            try {
                val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = cm.allNetworkInfo
                for (ni: NetworkInfo in netInfo) {
                    if (ni.typeName.equals("WIFI", ignoreCase = true))
                        if (ni.isConnected) {
                            return "wifi"
                        }
                    if (ni.typeName.equals("MOBILE", ignoreCase = true))
                        if (ni.isConnected) {
                            return "3G/EDGE"
                        }
                }
                return "NOT CONNECTION"
            } catch (e: Exception) {
                return "UNKNOWN"
            }
        }

        /**
         * Joins the three-letter language and country codes, e.g. "eng_USA". A null context turns
         * both sides into the string "null", giving "null_null", while a thrown exception leaves
         * the empty string.
         */
        fun getLocale(context: Context?): String {
            var name = ""
            try {
                name = context?.resources?.configuration?.locale?.isO3Language+"_"+context?.resources?.configuration?.locale?.isO3Country
            } catch (e: Exception) {

            }
            return name
        }
    }


    /**
     * Pixel width as a decimal string, read via getSize from API 13 and via the older width
     * property below it. It needs the context set by init.
     */
    fun getScreenWidth(): String {
        val wm: WindowManager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var width: String = ""
        val display = wm.defaultDisplay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val size = Point()
            display.getSize(size)
            width = "" + size.x
        } else {
            width = "" + display.width
        }
        return width
    }

    fun getScreenHeight(): String {
        val wm: WindowManager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var height = ""
        val display = wm.defaultDisplay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val size = Point()
            display.getSize(size)
            height = "" + size.y
        } else {
            height = "" + display.height
        }
        return height
    }

    /**
     * densityDpi as text, for example 480 becomes "480".
     */
    fun getScreenDpi(): String? {
        val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        return "" + metrics.densityDpi
    }

    fun init(context: Context?, gaidEnabled : Boolean) {
        this.context = context
        this.gaidEnabled = gaidEnabled
        infoMap = collectInfo()
    }

    fun collectInfo() : HashMap<AnalyticsParam,String>{
        // Integer division turns milliseconds into whole seconds, e.g. 1500 ms gives 1.
        val timestamp: Long = System.currentTimeMillis() / 1000
        infoMap!!.put(AnalyticsParam.DEVICE_MODEL,Build.MODEL) //device model name
        infoMap!!.put(AnalyticsParam.TIMEZONE,TimeZone.getDefault().id) //timezone id. default device timezone
        infoMap!!.put(AnalyticsParam.TIMESTAMP,timestamp.toString()) //unix timestamp, message timestamp
        infoMap!!.put(AnalyticsParam.OS_NAME,"android") //os name
        infoMap!!.put(AnalyticsParam.OS_VERSION,Build.VERSION.SDK_INT.toString()) //os version
        // Uses the default Locale, not the context configuration that getLocale reads, so the two
        // can differ.
        val deviceLanguage = Locale.getDefault().isO3Language
        infoMap!!.put(AnalyticsParam.OS_LANGUAGE,deviceLanguage)
        infoMap!!.put(AnalyticsParam.SCREEN_WIDTH,getScreenWidth())
        infoMap!!.put(AnalyticsParam.SCREEN_HEIGHT,getScreenHeight())
        infoMap!!.put(AnalyticsParam.SCREEN_DPI,getScreenDpi()!!)

        return infoMap!!
    }


    /**
     * Keys are each param's key. A value is null when infoMap lacks that key.
     */
    fun toParamMap(): HashMap<String, String?> {
        val map = HashMap<String, String?>()

        if(infoMap != null) {
            map[AnalyticsParam.DEVICE_MODEL.key] = infoMap!![AnalyticsParam.DEVICE_MODEL]
            map[AnalyticsParam.TIMEZONE.key] = infoMap!![AnalyticsParam.TIMEZONE]
            map[AnalyticsParam.TIMESTAMP.key] = infoMap!![AnalyticsParam.TIMESTAMP]
            map[AnalyticsParam.OS_NAME.key] = infoMap!![AnalyticsParam.OS_NAME]
            map[AnalyticsParam.OS_VERSION.key] = infoMap!![AnalyticsParam.OS_VERSION]
            map[AnalyticsParam.OS_LANGUAGE.key] = infoMap!![AnalyticsParam.OS_LANGUAGE]
            map[AnalyticsParam.SCREEN_WIDTH.key] = infoMap!![AnalyticsParam.SCREEN_WIDTH]
            map[AnalyticsParam.SCREEN_HEIGHT.key] = infoMap!![AnalyticsParam.SCREEN_HEIGHT]
            map[AnalyticsParam.SCREEN_DPI.key] = infoMap!![AnalyticsParam.SCREEN_DPI]

            // The GAID entry is copied only when init enabled it. Before init, gaidEnabled is null
            // and the !! throws.
            if(gaidEnabled!!) {
                map[AnalyticsParam.GAID_IDFSA.key] = infoMap!![AnalyticsParam.GAID_IDFSA]
            }
        }

        return map
    }

}
