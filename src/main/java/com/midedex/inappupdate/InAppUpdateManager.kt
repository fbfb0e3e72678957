package com.midedex.inappupdate

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * In-app update through Play Core: asks the store for an update and starts its flow with request
 * code 530, whose result comes back to SmvManager.onActivityResult.
 */
class InAppUpdateManager(
    private val activity: Activity,
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
) {

    /**
     * Asynchronous. A flow starts only for an available update that allows the flexible type;
     * otherwise nothing happens.
     */
    fun checkForUpdate() {
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, REQUEST_CODE)
            }
        }
    }

    /**
     * Finishes a flexible update that has already downloaded.
     */
    fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    companion object {
        const val REQUEST_CODE = 530
    }
}
