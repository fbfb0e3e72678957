/*
 * Reads and writes user session values in the private preferences file "mSharedPreferences"
 * through static helpers. Strings are stored under keys the caller passes, and a login flag under
 * its own key.
 */
package com.dalravan.padrepio.tv.prefs

import android.content.Context

class SessionHelper {

    companion object {
        private val prefsName = "mSharedPreferences"
        private val isLoggedKey = "is_user_logged"
        private val firstNameKey = "user_first_name"
        private val userNameKey = "user_name"
        private val emailKey = "user_email"

        fun getPref(context: Context, key: String): String? {
            val prefs = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE
            )
            // A missing key gives an empty string, not null.
            return prefs.getString(key, "")
        }

        fun savePref(context: Context, key: String, value: String) {
            val prefs = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE
            )
            val editor = prefs.edit()
            editor.putString(key, value)
            // commit() writes synchronously on the calling thread, and its success result is
            // ignored.
            editor.commit()
        }

        /**
         * These three return key names, not stored values; pass one to getPref to read its value.
         */
        fun getUserName() = userNameKey

        fun getFirstName(): String? {
            return firstNameKey
        }

        fun getEmail(): String? {
            return emailKey
        }


        fun isUserLogged(context: Context): Boolean {
            val prefs = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE
            )
            // False until setUserLogged has run; no method here clears it.
            return prefs.getBoolean(isLoggedKey, false)
        }

        fun setUserLogged(context: Context) {
            val prefs = context.getSharedPreferences(
                prefsName, Context.MODE_PRIVATE
            )
            val editor = prefs.edit()
            editor.putBoolean(isLoggedKey, true)
            editor.commit()
        }
    }

}
