/*
 * Adds a SharedPreferences backup helper for the TargetPreferenceName file under
 * PreferenceBackupKey, so that file is included in Android key/value backup.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

class EvtatroBackupAgent: BackupAgentHelper() {
    override fun onCreate() {
        super.onCreate()
        addHelper(
            PreferenceBackupKey,
            SharedPreferencesBackupHelper(
                this,
                TargetPreferenceName
            )
        )
    }
}
