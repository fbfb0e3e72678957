/*
 * Checks that with debug_mode set in the "remote" preferences, Gander records the API exchanges of
 * a library start and a preferences fetch. It starts the library against a test back end and
 * fetches the prod preferences. It then reads Gander's rows through a fresh HttpTransactionDaoImpl
 * until the preferences call appears. Finally it checks that call's status and method and that the
 * token and device init calls were captured as well.
 */
package com.ashokvarma.gander.persistence

import android.app.Activity
import androidx.room.RoomDatabase
import androidx.room.paging.LimitOffsetDataSource
import com.dalravan.padrepio.tv.TestHost
import com.dalravan.padrepio.tv.presenter.RemotePreferencesPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DebugCaptureTest {

    @Test
    fun inDebugModeGanderKeepsTheApiExchangesThroughTheDao() {
        val backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The flag is stored before the library starts, so it is already in place for every call
        // that follows.
        activity.getSharedPreferences("remote", 0).edit().putBoolean("debug_mode", true).commit()
        TestHost.startLibrary(activity, backEnd)
        val view = TestHost.View(activity)
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        TestHost.idleUntil { view.firstOrNull() }

        val dao = HttpTransactionDaoImpl(GanderPersistence.getInstance(activity) as RoomDatabase)
        val rows = TestHost.idleUntil {
            // The read runs on another thread because Room rejects queries on the main thread by
            // default. idleUntil repeats it while the main looper runs, until a page of up to 20
            // rows holds the preferences call.
            Executors.newSingleThreadExecutor().submit<List<HttpTransaction>> {
                (dao.getAll().create() as LimitOffsetDataSource<HttpTransaction>).loadRange(0, 20)
            }.get().takeIf { rows -> rows.any { it.path == "/api/v2/client/preferences/prod" } }
        }
        val exchange = rows.first { it.path == "/api/v2/client/preferences/prod" }
        assertEquals(200, exchange.responseCode)
        assertEquals("GET", exchange.method)
        assertTrue(rows.any { it.path == "/oauth/token.php" })
        assertTrue(rows.any { it.path == "/api/v2/client/device/init/qouswbbmupdum" })
    }
}
