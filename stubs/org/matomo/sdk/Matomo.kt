// Stand-in for the Matomo Android SDK (not served): the application's Matomo context.
package org.matomo.sdk

import android.content.Context

class Matomo private constructor(val context: Context) {
    companion object {
        private var instance: Matomo? = null

        @Synchronized
        fun getInstance(context: Context?): Matomo {
            if (instance == null) instance = Matomo(context!!.applicationContext)
            return instance!!
        }
    }
}
