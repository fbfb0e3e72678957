/*
 * Maps screens, user events and live or VOD plays onto Firebase Analytics events and ignores the
 * other callbacks. attach must run first with an Activity, because each logging method
 * dereferences firebaseAnalytics with !! and onScreen also needs the stored activity. Screens and
 * plays are all logged as SELECT_CONTENT and are told apart by CONTENT_TYPE.
 */
package com.midedex.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.midedex.analytics.event.StatisticModel
import com.midedex.analytics.event.StatisticType

/**
 * Estrategia de Firebase Analytics.
 *
 * Guarda el Activity recibido para registrar screen views,
 * eventos de usuario y contenidos live/VOD via FirebaseAnalytics.
 */
class FirebaseStrategy : AnalyticsStrategy {
    private val TAG = FirebaseStrategy::class.simpleName
    private var activity: Activity? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun createFirebaseAnalytics(context: Context): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(context)
    }

    /**
     * A null context leaves both fields unset; any context that is not an Activity throws
     * ClassCastException.
     */
    fun attach(context: Context?) {
        context?.let {
            this.activity = it as Activity
            this.firebaseAnalytics = createFirebaseAnalytics(it)
        }
    }

    override fun onSession(model: StatisticModel?) {

    }

    override fun onScreen(model: StatisticModel?) {
        // Sets the current screen on the stored activity, then separately logs a SELECT_CONTENT
        // event whose ITEM_ID is the screen name.
        firebaseAnalytics!!.setCurrentScreen(activity!!, model?.screenName, null)
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, model?.screenName)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "screen")
        }
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onSessionData(sessionData: String) {

    }

    override fun onSessionImage(data: String?) {

    }

    override fun onUserEvent(model: StatisticModel?) {
        // A null model still logs "user_event", with all three bundle values null.
        val bundle: Bundle = buildBundle(model)
        firebaseAnalytics!!.logEvent("user_event", bundle)
    }

    override fun onSessionVideo(data: String?) {

    }

    override fun onContentTv(data: String?) {

    }

    override fun onContentRadio(data: String?) {

    }

    override fun onVod(model: StatisticModel?) {
        // A null model is ignored; a VOD model goes to logVod, and LIVE or any other type goes to
        // logLive.
        if (hasModel(model)) {
            if (isVod(model)) {
                logVod(model!!)
            } else {
                logLive(model!!)
            }
        }
    }

    override fun onNotificationOpen() {

    }

    override fun onSessionRadio(data: String?) {

    }

    override fun onContentVideo(data: String?) {

    }

    fun isVod(model: StatisticModel?): Boolean {
        // Throws on null; onVod only calls it after hasModel.
        return model!!.type == StatisticType.VOD
    }

    fun buildBundle(model: StatisticModel?): Bundle {
        return Bundle().apply {
            putString("category", model?.category)
            putString("action", model?.action)
            putString("label", model?.label)
        }
    }

    fun logLive(smvStatisticModel: StatisticModel) {
        val live = smvStatisticModel.content
        val bundle = Bundle().apply {
            // Example: id "42" and title "News" give "(42) News"; a null content gives "(null)
            // null".
            putString(FirebaseAnalytics.Param.ITEM_ID, "(${live?.id}) ${live?.title}")
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "live")
        }
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }
    fun logVod(smvStatisticModel: StatisticModel) {
        val vod = smvStatisticModel.content
        val label = "(${vod?.id}) ${vod?.title}"
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, label)
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "vod")
        }
        firebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    fun hasModel(model: StatisticModel?): Boolean {
        return model != null
    }
}
