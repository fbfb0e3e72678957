// Stand-in for the Matomo Android SDK (not served): one tracking hit, the parameters of a tracking request.
package org.matomo.sdk

import java.net.URLEncoder

class TrackMe {
    private val values = LinkedHashMap<String, String>()

    fun set(key: String, value: Any?): TrackMe {
        if (value == null) values.remove(key) else values[key] = value.toString()
        return this
    }

    fun get(key: String): String? = values[key]

    fun toQuery(): String =
        values.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    override fun toString(): String = toQuery()
}
