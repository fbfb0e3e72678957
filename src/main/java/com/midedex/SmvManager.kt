/*
 * Runs the library's start-up and session cycle through one process-wide object. initialize checks
 * the config and builds SmvDataManager. With no stored identity it requests one through
 * fetchInitResponse; otherwise it goes straight to fetchAccessToken. Each successful token reply
 * copies the identity into IdentityStore, starts analytics once, may send the push token, and
 * reports to SmvCallback. The companion's state decides every reply branch, while onResume and
 * onPause start or stop the ScheduledTask, whose refresh, like onReconnect, fetches the token
 * again.
 */
package com.midedex

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.midedex.analytics.AnalyticsManager
import com.midedex.callback.SmvLibraryHook
import com.midedex.inappupdate.InAppUpdateManager
import com.midedex.interfaces.SmvCallback
import com.midedex.interfaces.SmvLifecycle
import com.midedex.models.AnalyticsState
import com.midedex.models.LibState
import com.midedex.models.ConfigKey
import com.midedex.models.SmvDataManager
import com.midedex.models.pojos.SmvAccessTokenResponse
import com.midedex.models.pojos.SmvIdentityKey
import com.midedex.models.pojos.SmvInitResponse
import com.midedex.smvCounter.SmvCounter
import com.midedex.smvCounter.SmvForegroundBackgroundObserver
import com.midedex.utils.ErrorMapper
import com.midedex.utils.HeaderBuilder
import com.midedex.utils.IdentityStore
import com.midedex.utils.SmvConfig
import com.midedex.utils.SmvTaskScheduler
import com.midedex.utils.SmvTaskScheduler.ScheduledTask
import java.util.concurrent.atomic.AtomicBoolean

class SmvManager private constructor() : SmvLifecycle, SmvLibraryHook
{
    // Set only by initialize, and only when the config is complete; the many !! uses below make a
    // completed initialize a precondition for most methods.
    var apiClient: SmvDataManager? = null
        private set
    var identityKey: SmvIdentityKey? = null
    var context: Context? = null
        private set
    private val headerBuilder = HeaderBuilder()
    var callback: SmvCallback? = null
    var identityStore: IdentityStore? = null
        private set
    // Non-null while a task is scheduled: onResume creates one only when this is null and onPause
    // clears it, so repeated resumes don't stack tasks.
    private var scheduledTask: ScheduledTask? = null
    private val taskScheduler = SmvTaskScheduler()
    val analytics: AnalyticsManager = AnalyticsManager.getInstance()
    // Assigned only by startInAppUpdate; reading it before that call throws
    // UninitializedPropertyAccessException.
    private lateinit var smvInAppUpdateManager: InAppUpdateManager
    var isIdentityRetried = false

    // Works only after startInAppUpdate, since it reads the lateinit update manager; other request
    // codes and other result codes are ignored.
    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // in-app update request came back cancelled
        if (requestCode == InAppUpdateManager.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                smvInAppUpdateManager.completeUpdate()
            }
        }
    }

    // Needs apiClient and identityStore set; the session is saved with context only after all four
    // fields are copied.
    fun persistIdentity() {
        // loadIdentityKey is called once per field; each stored value comes from its own call.
        identityStore!!.setKey(apiClient!!.loadIdentityKey().identity_key)
        identityStore!!.setEndPoint(apiClient!!.loadIdentityKey().endpoint_key)
        identityStore!!.setSecret(apiClient!!.loadIdentityKey().identity_secret)
        identityStore!!.setAccessToken(apiClient!!.loadIdentityKey().access_token)
        IdentityStore.getSession().saveIdentity(context)
    }

    // The token argument is what gets sent; the instance token is only checked for null as a gate,
    // and the stored identity key goes with it. Throws if identityStore or its identity is null.
    fun sendFcmToken(token : String){
        val identity_key = identityStore!!.getIdentity()!!.key
        val firebaseToken = FirebaseInstanceId.getInstance()
        if (firebaseToken.token != null){
            apiClient!!.sendNotificationToken(token, identity_key)
        }
    }

    override fun onDestroy() {}

    // Reloads the saved identity into the session before acting on the state, and does nothing
    // there while context is null.
    override fun onResume() {
        context?.let { IdentityStore.getSession().loadIdentity(it) }
        when (state) {
            LibState.LibNotInitialized -> {
                FirebaseCrashlytics.getInstance().log(" 7 - libState: $state")
                callback?.onNotInitialized()
            }
            LibState.LibInitializing -> {
                FirebaseCrashlytics.getInstance().log(" 8 - libState: $state")
                // Only when no task exists; createTask already stores the new task, and this
                // reassigns the same object before scheduling it.
                scheduledTask ?: run {
                    scheduledTask = createTask(getManagerInstance())
                    taskScheduler.schedule(scheduledTask!!)
                }
            }
            LibState.LibInitialized -> {
                FirebaseCrashlytics.getInstance().log(" 9 - libState: $state")
                // Once initialized, every resume refetches the token before checking the task.
                fetchAccessToken(callback)
                scheduledTask ?: run {
                    scheduledTask = createTask(getManagerInstance())
                    taskScheduler.schedule(scheduledTask!!)
                }
            }
        }
    }

    // Stops the scheduler and drops the task, so the next onResume schedules a fresh one.
    override fun onPause() {
        if (scheduledTask != null) {
            taskScheduler.stop()
            scheduledTask = null
        }
    }

    override fun onReconnect() {
        fetchAccessToken(callback)
    }

    /**
     * The scheduled task's run: the access token is fetched again.
     */
    override fun onRefresh() {
        fetchAccessToken(callback)
    }

    // Checks key presence only: a map holding every ConfigKey with SMV_Counter mapped to null
    // returns true, while dropping that key returns false as soon as the loop reaches it.
    fun isConfigComplete(config: HashMap<ConfigKey, Any?>): Boolean {
        for (key in ConfigKey.values()) {
            if (!config.containsKey(key)) {
                return false
            }
        }
        return true
    }

    // Each call builds a new update manager bound to the given activity, replacing any earlier
    // one, and starts the update check.
    fun startInAppUpdate(activity: Activity) {
        smvInAppUpdateManager = InAppUpdateManager(activity)
        smvInAppUpdateManager.checkForUpdate()
    }

    // The reply is handled by the companion state when it arrives, not when it was requested;
    // errors go to onAccessTokenError after ErrorMapper.
    fun fetchAccessToken(callback: SmvCallback?) {
        apiClient!!.requestAccessToken(object : SmvDataManager.ApiCallback<SmvAccessTokenResponse?> {
            override fun onSuccess(data: SmvAccessTokenResponse?) {
                when (state) {
                    LibState.LibNotInitialized -> {
                        FirebaseCrashlytics.getInstance().log(" 3 - libState: $state")
                        // A reply arriving after a failed config check is reported as an init
                        // error; the callback parameter must be non-null here.
                        callback!!.onInitError(Throwable("LibNotInitializedError on getAccessTokenFromCloud"))
                    }

                    LibState.LibInitializing -> {
                        // State flips before persistIdentity and initAnalytics, so any later reply
                        // takes the LibInitialized branch instead.
                        state = LibState.LibInitialized
                        FirebaseCrashlytics.getInstance().log(" 4 - libState: $state")
                        persistIdentity()
                        initAnalytics()
                        val token = FirebaseInstanceId.getInstance().token
                        if (!token.isNullOrEmpty()){
                            getManagerInstance().sendFcmToken(FirebaseInstanceId.getInstance().token!!)
                        }
                        analytics.logSession()
                        if (callback != null)
                            callback.onInitSuccess()
                    }

                    LibState.LibInitialized -> {
                        FirebaseCrashlytics.getInstance().log(" 5 - libState: $state")
                        persistIdentity()
                        initAnalytics()
                        // The push token is sent only for a real identity, meaning the key is
                        // neither the "no_identity_key" marker nor empty.
                        if (identityStore!!.getIdentity()!!.key != "no_identity_key" && identityStore!!.getIdentity()!!.key != ""){
                            val tok = FirebaseInstanceId.getInstance().token
                            if (!tok.isNullOrEmpty()){
                                getManagerInstance().sendFcmToken(FirebaseInstanceId.getInstance().token!!)
                            }
                        }
                        // The counter starts when either mail or msisdn is non-empty; startCounter
                        // still checks the SMV_Counter flag.
                        if (identityStore!!.getIdentity()!!.mail != "" || identityStore!!.getIdentity()!!.msisdn != ""){
                            startCounter()
                        }
                        analytics.logSession()
                        // Reads the field, not the parameter, so it notifies whichever callback
                        // initialize last stored and throws if that field is null.
                        this@SmvManager.callback!!.onInitSuccess()
                    }
                }
            }

            override fun onError(error: Throwable) {
                callback!!.onAccessTokenError(ErrorMapper.mapError(error))
            }
        })
    }

    // startTracker stores the new task in scheduledTask as a side effect, and this returns that
    // stored task; the manager argument must be non-null.
    fun createTask(manager: SmvManager?): ScheduledTask {
        startTracker(manager!!)
        return scheduledTask!!
    }

    fun fetchInitResponse(callback: SmvCallback?) {
        @Suppress("UNCHECKED_CAST")
        val init_header = headerBuilder.toParamMap() as HashMap<String, String>
        init_header["app_version"] = "${configApp.get(ConfigKey.SMV_VersionApp)}"
        apiClient!!.requestInitKey(init_header, object : SmvDataManager.ApiCallback<SmvInitResponse?> {
            override fun onSuccess(data: SmvInitResponse?) {
                try {
                    // A reply without the identity fails here too, and is retried below
                    data?.let { apiClient!!.saveIdentity(it) }
                    identityKey = apiClient!!.loadIdentityKey()
                    fetchAccessToken(callback)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    // isIdentityRetried is never reset here, so across the whole instance lifetime
                    // only one extra requestInitKey is made when loadIdentityKey throws; any later failure
                    // reports onInitError.
                    if (!isIdentityRetried){
                        isIdentityRetried = true
                        fetchInitResponse(callback)
                    }else{
                        callback!!.onInitError(Throwable("Error with Identity Key "))
                    }
                }
            }

            override fun onError(error: Throwable) {
                // A failed request reaches onInitError directly, without the identity retry used
                // in onSuccess.
                callback!!.onInitError(ErrorMapper.mapError(error))
            }
        })
    }

    fun prepareHeaders(context: Context, edm_enabled: Boolean): HeaderBuilder {
        configureHeaders(context, edm_enabled)
        return headerBuilder
    }

    // State is set to LibInitializing first, so a later token reply moves it to LibInitialized;
    // callback, context and identityStore are stored before any request so the reply handlers can
    // use them.
    fun initialize(context: Context, config: HashMap<ConfigKey, Any?>, mSmvCallBack: SmvCallback) {
        state = LibState.LibInitializing
        FirebaseCrashlytics.getInstance().log(" 1 - libState: $state")
        callback = mSmvCallBack
        this.context = context
        identityStore = IdentityStore.getSession()
        SmvConfig.extras = config
        // A missing or null entry counts as empty and keeps the library's own URLs.
        if ((config[ConfigKey.SMV_ReverseProxyUrl] ?: "").toString().isNotEmpty()) {
            // Any non-empty value replaces SmvConfig.baseUrl with its string form.
            SmvConfig.baseUrl = "${config[ConfigKey.SMV_ReverseProxyUrl]}"
        }
        val mSharedPreferences =
            this.context!!.getSharedPreferences(SmvConfig.preferencesName, Context.MODE_PRIVATE)
        // isConfigComplete needs every ConfigKey value present as a key, even with a null value;
        // an empty map always fails and leaves the state at LibNotInitialized.
        if (isConfigComplete(config)) {
            val apiClient = SmvDataManager(context)
            this.apiClient = apiClient
            apiClient.init(mSharedPreferences)
            configApp = config
            identityKey = apiClient.loadIdentityKey()
            // "no_identity_key" marks a device with no stored identity; only then are headers
            // prepared and fetchInitResponse called, otherwise the stored identity goes straight to the
            // access-token request.
            if (identityKey!!.identity_key.equals("no_identity_key")) {
                prepareHeaders(context, false)
                fetchInitResponse(mSmvCallBack)
            } else {
                fetchAccessToken(callback)
            }
        } else {
            mSmvCallBack.onConfigIncomplete()
            state = LibState.LibNotInitialized
            FirebaseCrashlytics.getInstance().log(" 2 - libState: $state")
        }
    }

    // Replaces scheduledTask with a new task bound to the given manager.
    fun startTracker(instance: SmvManager) {
        scheduledTask = ScheduledTask()
        scheduledTask!!.setManager(instance)
    }

    // Runs once per process, because analyticsState lives in the companion and later token replies
    // skip it; it also sets LibInitialized.
    fun initAnalytics() {
        when(analyticsState){
            AnalyticsState.AnalyticsNotInitialized -> {
                analytics.initialize(context!!, buildAnalyticsConfig())
                analytics.useConfiguredStrategies()
                state = LibState.LibInitialized
                analyticsState = AnalyticsState.AnalyticsInitialized
                FirebaseCrashlytics.getInstance().log(" 6 - libState: $state")
            }
            else -> {}
        }
    }

    fun buildAnalyticsConfig(): HashMap<String, Any?> {
        val analyticsConfig = HashMap<String, Any?>()
        // These entries must hold non-null values, a stricter rule than isConfigComplete, which
        // accepts null values; !! throws otherwise.
        analyticsConfig["firebase"] = configApp[ConfigKey.SMV_Analytics_Firebase]!!
        analyticsConfig["matomo"] = configApp[ConfigKey.SMV_Analytics_Matomo]!!
        analyticsConfig["dalravan"] = configApp[ConfigKey.SMV_Analytics_Dalravan]!!
        var firebaseCoreEnabled = false
        if (configApp[ConfigKey.SMV_Crashlytics]!! == true) {
            firebaseCoreEnabled = true
        }
        return analyticsConfig
    }

    fun startCounter() {
        // Needs SmvConfig.extras, which initialize sets; the counter starts only when SMV_Counter
        // is exactly true.
        val config = SmvConfig.extras!!
        if (config[ConfigKey.SMV_Counter] == true) {
            SmvCounter.isEnabled = true
            val counter: SmvCounter = SmvCounter.getInstance()!!
            counter.initialize(context!!)
            // The app-stop upload is registered once a process, however many tokens start the counter.
            if (appStopObserved.compareAndSet(false, true))
                ProcessLifecycleOwner.get().lifecycle.addObserver(SmvForegroundBackgroundObserver(context!!.applicationContext))
        }
    }

    fun configureHeaders(context: Context, edmEnabled: Boolean) {
        headerBuilder.init(context, edmEnabled)
    }

    companion object {
        @Volatile
        private var instance: SmvManager? = null
        /**
         * Kept in the companion, so every caller of getManagerInstance sees the same config,
         * lifecycle state and analytics state.
         */
        var configApp = HashMap<ConfigKey, Any?>()
        var state = LibState.LibNotInitialized
        var analyticsState = AnalyticsState.AnalyticsNotInitialized
        private val appStopObserved = AtomicBoolean()

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each creating one.
         */
        fun getManagerInstance(): SmvManager {
            if (instance == null) {
                synchronized(SmvManager::class.java) {
                    if (instance == null) {
                        instance = SmvManager()
                    }
                }
            }
            return instance!!
        }
    }
}
