/*
 * Keeps one process-wide user identity, persisted as JSON in SharedPreferences. getSession creates
 * the shared instance and loads the identity when none is held. The setters change only the held
 * object, so saveIdentity must follow for changes to survive a restart.
 */
package com.midedex.utils

import android.content.Context
import com.google.gson.GsonBuilder
import com.midedex.SmvManager
import com.midedex.models.SmvLoginState
import com.midedex.models.SmvUserType
import com.midedex.models.pojos.SmvUserIdentity

class IdentityStore {

    companion object {

        private var instance : IdentityStore? = null

        /**
         * The instance is created under a lock on the class. Whenever it holds no identity, the
         * identity is loaded from preferences using the manager's context, which must be non-null.
         */
        fun getSession() : IdentityStore {
            if(instance == null)
                synchronized(IdentityStore::class.java) {
                    if(instance == null) {
                        instance = IdentityStore()
                    }
                }

            //read from preferences
            if(instance!!.getIdentity() == null) {
                instance!!.loadIdentity(SmvManager.getManagerInstance().context!!)
            }

            return instance!!
        }
    }


    private var identity : SmvUserIdentity? = null



    /**
     * Returns the held identity if it has a mail or msisdn. Otherwise it rereads the preference
     * file, where the file and the key are both named identityKey. An absent value yields a blank
     * NOT_LOGGED MSISDN identity, so identity is non-null afterwards.
     */
    fun loadIdentity(context: Context): SmvUserIdentity {
        var identityJson = ""

        if(identity != null) {
            if(identity!!.mail.length > 0)
                return identity!!
            else if(identity!!.msisdn.length > 0)
                return identity!!
        }

        val preferences = context.getSharedPreferences(SmvConfig.identityKey, Context.MODE_PRIVATE)
        identityJson = preferences.getString(SmvConfig.identityKey,"")!!
        if(identityJson.length > 0)
            identity = GsonBuilder().create().fromJson(identityJson,SmvUserIdentity::class.java)
        else
            identity = SmvUserIdentity("","","",SmvUserType.MSISDN,"","","",SmvLoginState.NOT_LOGGED)

        return identity!!
    }

    fun saveIdentity(context: Context?) {
        val identityJson = GsonBuilder().create().toJson(identity)
        val preferences = context!!.getSharedPreferences(SmvConfig.identityKey, Context.MODE_PRIVATE)
        preferences.edit().putString(SmvConfig.identityKey,identityJson).apply()
    }

    fun getIdentity() : SmvUserIdentity?{
        return identity
    }

    fun setAccessToken(accessToken: String) {
        identity!!.accessToken = accessToken
    }

    fun setKey(identityKey: String) {
        identity!!.key = identityKey
    }

    fun setSecret(identitySecret: String) {
        identity!!.secret = identitySecret
    }


    fun setEndPoint(endpointKey: String) {
        identity!!.endPoint = endpointKey
    }



    /**
     * Picks mail or msisdn by type; any exception, such as a null identity, is printed and yields
     * "".
     */
    fun getUserContact() : String {
        try {
            return when(identity!!.type) {
                SmvUserType.MAIL -> identity!!.mail
                SmvUserType.MSISDN -> identity!!.msisdn
            }
        }
        catch (e : Exception) {
            e.printStackTrace()
        }

        return ""
    }


}
