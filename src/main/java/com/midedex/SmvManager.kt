package com.midedex

import android.app.Activity
import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.midedex.analytics.AnalyticsManager
import com.midedex.inappupdate.InAppUpdateManager
import com.midedex.interfaces.SmvCallback
import com.midedex.interfaces.SmvLibraryHook
import com.midedex.interfaces.SmvLifecycle
import com.midedex.models.AnalyticsState
import com.midedex.models.LibState
import com.midedex.models.SmvApiClient
import com.midedex.models.SmvKeyType
import com.midedex.models.pojos.SmvAccessTokenResponse
import com.midedex.models.pojos.SmvIdentityKey
import com.midedex.models.pojos.SmvInitResponse
import com.midedex.smvCounter.SmvCounter
import com.midedex.utils.ErrorMapper
import com.midedex.utils.HeaderBuilder
import com.midedex.utils.IdentityStore
import com.midedex.utils.SmvConfig
import com.midedex.utils.SmvTaskScheduler
import com.midedex.utils.SmvTaskScheduler.ScheduledTask

class SmvManager private constructor() : SmvLifecycle, SmvLibraryHook
{
    var apiClient: SmvApiClient? = null
        private set
    var identityKey: SmvIdentityKey? = null
    var context: Context? = null
        private set
    private val headerBuilder = HeaderBuilder()
    var callback: SmvCallback? = null
    var identityStore: IdentityStore? = null
        private set
    private var scheduledTask: ScheduledTask? = null
    private val taskScheduler = SmvTaskScheduler()
    val analytics: AnalyticsManager = AnalyticsManager.getInstance()
    private lateinit var smvInAppUpdateManager: InAppUpdateManager
    private var identityRetried = false
    var isIdentityRetried: Boolean
        get() = identityRetried
        set(identityRetried) {
            this.identityRetried = identityRetried
        }

    fun onActivityResult(requestCode: Int, resultCode: Int) {
        // in-app update request came back cancelled
        if (requestCode == 530) {
            if (resultCode == Activity.RESULT_CANCELED) {
                smvInAppUpdateManager.completeUpdate()
            }
        }
    }

    fun persistIdentity() {
        // fetchIdentity is called once per field; each stored value comes from its own call.
        identityStore!!.setIdentityKey(apiClient!!.fetchIdentity().identity_key)
        identityStore!!.setEndpointKey(apiClient!!.fetchIdentity().endpoint_key)
        identityStore!!.setIdentitySecret(apiClient!!.fetchIdentity().identity_secret)
        identityStore!!.setAccessToken(apiClient!!.fetchIdentity().access_token)
        IdentityStore.getInstance().save(context)
    }

    fun sendFcmToken(token : String){
        val identity_key = identityStore!!.userIdentity!!.key
        val firebaseToken = FirebaseInstanceId.getInstance()
        if (firebaseToken.token != null){
            apiClient!!.updateFcmToken(token, identity_key)
        }
    }

    override fun onDestroy() {}

    override fun onResume() {
        context?.let { IdentityStore.getInstance().load(it) }
        when (state) {
            LibState.LibNotInitialized -> {
                FirebaseCrashlytics.getInstance().log(" 7 - libState: $state")
                callback?.onNotInitialized()
            }
            LibState.LibInitializing -> {
                FirebaseCrashlytics.getInstance().log(" 8 - libState: $state")
                // A task is created only when none is pending; onPause clears scheduledTask, so
                // each resume after a pause schedules exactly one new task.
                scheduledTask ?: run {
                    scheduledTask = createTask(getManagerInstance())
                    taskScheduler.schedule(scheduledTask!!)
                }
            }
            LibState.LibInitialized -> {
                FirebaseCrashlytics.getInstance().log(" 9 - libState: $state")
                fetchAccessToken(callback)
                // Same guard as the initializing branch: a repeated onResume without onPause keeps
                // the task already scheduled.
                scheduledTask ?: run {
                    scheduledTask = createTask(getManagerInstance())
                    taskScheduler.schedule(scheduledTask!!)
                }
            }
        }
    }

    override fun onPause() {
        if (scheduledTask != null) {
            // The scheduler is cancelled only when a task exists, and the field is cleared so the
            // next onResume builds a fresh task.
            taskScheduler.cancel()
            scheduledTask = null
        }
    }

    override fun onReconnect() {
        fetchAccessToken(callback)
    }

    fun isConfigComplete(config: HashMap<SmvKeyType, Any?>): Boolean {
        for (key in SmvKeyType.values()) {
            if (!config.containsKey(key)) {
                return false
            }
        }
        return true
    }

    fun startInAppUpdate(activity: Activity) {
        smvInAppUpdateManager = InAppUpdateManager(activity)
        smvInAppUpdateManager.checkForUpdate()
    }

    fun fetchAccessToken(callback: SmvCallback?) {
        apiClient!!.fetchAccessToken(object : SmvApiClient.ApiCallback<SmvAccessTokenResponse?> {
            override fun onSuccess(data: SmvAccessTokenResponse?) {
                when (state) {
                    LibState.LibNotInitialized -> {
                        FirebaseCrashlytics.getInstance().log(" 3 - libState: $state")
                        callback!!.onInitError(Throwable("LibNotInitializedError on getAccessTokenFromCloud"))
                    }

                    // The first successful token while initializing moves the state to
                    // LibInitialized before persisting, so a later token success takes the
                    // LibInitialized branch instead.
                    LibState.LibInitializing -> {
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
                        // The FCM token is sent only for a real identity key, skipping both the
                        // placeholder "no_identity_key" and an empty key.
                        if (identityStore!!.userIdentity!!.key != "no_identity_key" && identityStore!!.userIdentity!!.key != ""){
                            val tok = FirebaseInstanceId.getInstance().token
                            if (!tok.isNullOrEmpty()){
                                getManagerInstance().sendFcmToken(FirebaseInstanceId.getInstance().token!!)
                            }
                        }
                        // The counter starts when either mail or msisdn is non-empty; with both
                        // empty it is never started.
                        if (identityStore!!.userIdentity!!.mail != "" || identityStore!!.userIdentity!!.msisdn != ""){
                            startCounter()
                        }
                        analytics.logSession()
                        this@SmvManager.callback!!.onInitSuccess()
                    }
                }
            }

            override fun onError(error: Throwable?) {
                error?.let { callback!!.onAccessTokenError(ErrorMapper.map(it)) }
            }
        })
    }

    // startTracker replaces scheduledTask with a new ScheduledTask, so this returns that new task,
    // not the one that was set before the call.
    fun createTask(getManagerInstance: SmvManager?): ScheduledTask {
        startTracker(getManagerInstance!!)
        return scheduledTask!!
    }

    fun fetchInitResponse(callback: SmvCallback?) {
        val init_header = headerBuilder.build()
        // configApp is assigned in initialize before fetchInitResponse runs, so the version read
        // here is the one from the current config.
        init_header["app_version"] = "${configApp.get(SmvKeyType.SMV_VersionApp)}"
        apiClient!!.postInit(init_header, object : SmvApiClient.ApiCallback<SmvInitResponse> {
            override fun onSuccess(data: SmvInitResponse?) {
                data?.let { apiClient!!.saveInit(it) }
                try {
                    identityKey = apiClient!!.fetchIdentity()
                    fetchAccessToken(callback)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    // isIdentityRetried is never reset here, so across the whole instance lifetime
                    // only one extra postInit is made when fetchIdentity throws; any later failure
                    // reports onInitError.
                    if (!isIdentityRetried){
                        isIdentityRetried = true
                        fetchInitResponse(callback)
                    }else{
                        callback!!.onInitError(Throwable("Error with Identity Key "))
                    }
                }
            }

            override fun onError(error: Throwable?) {
                error?.let { callback!!.onInitError(ErrorMapper.map(it)) }
            }
        })
    }

    fun prepareHeaders(context: Context, edm_enabled: Boolean): HeaderBuilder {
        configureHeaders(context, edm_enabled)
        return headerBuilder
    }

    fun initialize(context: Context, config: HashMap<SmvKeyType, Any?>, mSmvCallBack: SmvCallback) {
        state = LibState.LibInitializing
        FirebaseCrashlytics.getInstance().log(" 1 - libState: $state")
        callback = mSmvCallBack
        this.context = context
        identityStore = IdentityStore.getInstance()
        SmvConfig.setConfig(config)
        // toString() on a missing entry yields "null", which is not empty, so this check passes
        // whenever the key is absent from the map.
        if (config[SmvKeyType.SMV_ReverseProxyUrl].toString().isNotEmpty()) {
            SmvConfig.setReverseProxyUrl("${config[SmvKeyType.SMV_ReverseProxyUrl]}")
        }
        val mSharedPreferences =
            this.context!!.getSharedPreferences(SmvConfig.getPrefsName(), Context.MODE_PRIVATE)
        // isConfigComplete needs every SmvKeyType value present as a key, even with a null value;
        // an empty map always fails and leaves the state at LibNotInitialized.
        if (isConfigComplete(config)) {
            val apiClient = SmvApiClient(context)
            this.apiClient = apiClient
            apiClient.loadIdentity(mSharedPreferences)
            configApp = config
            identityKey = apiClient.fetchIdentity()
            // "no_identity_key" marks a device with no stored identity; only then are headers
            // prepared and postInit called, otherwise the stored identity goes straight to the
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

    fun startTracker(instance: SmvManager) {
        scheduledTask = ScheduledTask()
        scheduledTask!!.start(instance)
    }

    fun initAnalytics() {
        // Analytics is set up once per process: after the first run analyticsState stays
        // AnalyticsInitialized, and later calls do nothing.
        when(analyticsState){
            AnalyticsState.AnalyticsNotInitialized -> {
                analytics.initialize(context!!, buildAnalyticsConfig())
                analytics.useLocalStrategy()
                // This also forces the library state to LibInitialized, so calling initAnalytics
                // moves the state forward no matter where it was.
                state = LibState.LibInitialized
                analyticsState = AnalyticsState.AnalyticsInitialized
                FirebaseCrashlytics.getInstance().log(" 6 - libState: $state")
            }
        }
    }

    // Each of the three analytics entries must be present and non-null in configApp, or the !!
    // throws.
    fun buildAnalyticsConfig(): HashMap<String, Any?> {
        val analyticsConfig = HashMap<String, Any?>()
        analyticsConfig["firebase"] = configApp[SmvKeyType.SMV_Analytics_Firebase]!!
        analyticsConfig["matomo"] = configApp[SmvKeyType.SMV_Analytics_Matomo]!!
        analyticsConfig["dalravan"] = configApp[SmvKeyType.SMV_Analytics_Dalravan]!!
        var firebaseCoreEnabled = false
        if (configApp[SmvKeyType.SMV_Crashlytics]!! == true) {
            firebaseCoreEnabled = true
        }
        return analyticsConfig
    }

    fun startCounter() {
        val config = SmvConfig.getConfig()!!
        // Compared with == true, so a null or missing SMV_Counter entry leaves the counter
        // disabled.
        if (config[SmvKeyType.SMV_Counter] == true) {
            SmvCounter.setEnabled(true)
            val counter: SmvCounter = SmvCounter.getInstance()!!
            counter.start(context!!)
        }
    }

    fun configureHeaders(context: Context, edmEnabled: Boolean) {
        headerBuilder.configure(context, edmEnabled)
    }

    companion object {
        private var instance: SmvManager? = null
        var configApp = HashMap<SmvKeyType, Any?>()
        var state = LibState.LibNotInitialized
        var analyticsState = AnalyticsState.AnalyticsNotInitialized

        /**
         * Double-checked locking: the outer check skips the lock once the instance exists, and the
         * inner check stops two threads that both passed the outer check from each creating one.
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
