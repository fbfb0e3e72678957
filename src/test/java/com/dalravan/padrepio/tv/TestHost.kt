package com.dalravan.padrepio.tv

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.dalravan.core.activities.MainActivity
import com.dalravan.standin.SmvBackEnd
import com.dalravan.padrepio.tv.network.models.RemotePreferences
import com.dalravan.padrepio.tv.view.SmvErrorListener
import com.dalravan.padrepio.tv.view.SmvEventListener
import com.midedex.SmvManager
import com.midedex.interfaces.SmvCallback
import com.midedex.models.ConfigKey
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The host's part of a run: the stand-in back end, the manifest's providers, a network (Wi-Fi unless told), and the app's
 * setting that points the library at the back end.
 */
object TestHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The back end is started once and reused; each call resets it.
     */
    private var shared: SmvBackEnd? = null

    /**
     * The stand-in back end, one a test class (the library keeps its clients for the process), reset for each test.
     */
    fun backEnd(): SmvBackEnd = (shared ?: SmvBackEnd().start().also { shared = it }).reset()

    /**
     * A null transport gives a network with no transport type; a null back end leaves the stored
     * URL as it is.
     */
    fun prepare(backEnd: SmvBackEnd?, transport: Int? = NetworkCapabilities.TRANSPORT_WIFI) {
        // Firebase's sessions service answers its binding, as it does on a device
        val sessions = Class.forName("com.google.firebase.sessions.SessionLifecycleService").asSubclass(Service::class.java)
        // Binding to the sessions service then hands back the binder from its own onBind.
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, sessions), Robolectric.buildService(sessions).create().get().onBind(Intent()))
        // A crash shows as on a device's log (Crashlytics, which hands it on, then ends the process)
        if (FirebaseApp.getApps(context).isEmpty()) Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("FATAL EXCEPTION in $thread")
            e.printStackTrace()
        }
        // Firebase is started once a process, as on a device (a second start in one process clashes in its DataStores)
        if (FirebaseApp.getApps(context).isEmpty()) Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // This sets up the process lifecycle as the manifest's provider would.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transport?.let { shadowOf(capabilities).addTransportType(it) }
        // The active network reports the given transport.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        backEnd?.let {
            // commit writes the value before the activity starts and reads it; the library looks
            // for the URL under this key.
            context.getSharedPreferences(context.packageName, 0).edit()
                .putString("SMV_ReverseProxyUrl", it.baseUrl).commit()
        }
    }

    /** The library's configuration as the app's resources give it, pointed at the back end. */
    fun config(backEnd: SmvBackEnd): HashMap<ConfigKey, Any?> =
        HashMap<ConfigKey, Any?>(MainActivity.buildConfig(context, context.getSharedPreferences(context.packageName, 0)))
            .apply { put(ConfigKey.SMV_ReverseProxyUrl, backEnd.baseUrl) }

    /** The library started against the back end, as the app starts it: its token is then stored. */
    fun startLibrary(context: Context, backEnd: SmvBackEnd, callback: SmvCallback = Heard()): SmvCallback {
        // The copy takes the back end's URL whatever the preferences hold.
        SmvManager.getManagerInstance().initialize(context, config(backEnd), callback)
        // Only a Heard callback is waited on, until its first callback of any outcome; another
        // callback returns at once.
        if (callback is Heard) idleUntil { callback.firstOrNull() }
        return callback
    }

    /** A library callback that keeps what it hears. */
    class Heard : ArrayList<String>(), SmvCallback {
        /**
         * Each callback adds one line, so a test reads them in the order heard.
         */
        override fun onConfigIncomplete() { add("config incomplete") }
        override fun onNotInitialized() { add("not initialized") }
        override fun onInitSuccess() { add("init success") }
        override fun onInitError(throwable: Throwable) { add("init error: ${throwable.message}") }
        override fun onAccessTokenError(throwable: Throwable) { add("token error: ${throwable.message}") }
    }

    /** A view of the presenters that keeps what it is told. */
    class View(private val context: Context) : ArrayList<String>(), SmvErrorListener, SmvEventListener {
        var preferences: RemotePreferences? = null
        var ads: HashMap<String, String>? = null
        override fun getContext() = context
        override fun onNoConnectivity() { add("no connectivity") }
        override fun onPreferencesLoaded(response: RemotePreferences) { preferences = response; add("preferences loaded") }
        override fun onError(t: Throwable) { add("error: ${t.message}") }
        override fun onAdsLoaded(videos: HashMap<String, String>) { ads = videos; add("ads loaded") }
        override fun onAdsError() { add("ads error") }
    }

    /**
     * Runs the main looper (where the app hands its delayed events; Retrofit's callbacks run on OkHttp's threads here)
     * until the value shows, for 20 s at most.
     */
    fun <T> idleUntil(value: () -> T?): T {
        // The deadline is 20000 ms of wall clock: 10 ms of looper time, then a 20 ms real sleep so
        // network threads can progress.
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Any non-null value ends the wait, even a false Boolean, which is why callers use
            // takeIf.
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
