/*
 * Keeps one id string under a fixed key in a private SharedPreferences file, with create-once,
 * read, existence check and removal. Each reports an integer status from the table below, except
 * Get, which returns the string or empty text when it is absent. Successful writes and removals
 * call RequestBackup, and the file name equals TargetPreferenceName, so the backup agent's helper
 * covers it.
 */
@file:JvmName("BubudukeHelperKt")

package jp.co.brimevio.vr.evtatro.unity

import android.app.backup.BackupManager
import android.content.Context

const val PreferenceName = "OchadukeDaijin"
const val BubudukeKeyName = "Bubuduke"

// -------------------------
// 公開API
// 戻り値: 0=成功, 1=削除失敗, 3=SharedPreferences取得失敗, 4=既に存在, 5=存在しない, 6=保存失敗
// -------------------------
fun Create(
    context: Context,
    bubudukeId: String
): Int {
    val prefs = context.getSharedPreferences(
        PreferenceName,
        Context.MODE_PRIVATE
    ) ?: return 3

    if(prefs.contains(BubudukeKeyName)) {
        return 4
    }

    // commit writes synchronously, so the read-back below sees the stored value; an existing id is
    // left alone and 4 is returned instead.
    prefs.edit().putString(BubudukeKeyName, bubudukeId).commit()

    // 保存できたかリードバックして確認
    if(prefs.getString(BubudukeKeyName, "").toString() == bubudukeId) {
        RequestBackup(context)
        return 0
    }
    else {
        return 6
    }
}

fun Get(
    context: Context
): String {
    val prefs = context.getSharedPreferences(
        PreferenceName,
        Context.MODE_PRIVATE
    ) ?: return ""

    if(!prefs.contains(BubudukeKeyName)) {
        return ""
    }
    return prefs.getString(BubudukeKeyName, "").toString()
}

fun CheckExists(
    context: Context
): Int {
    val prefs = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE)
        ?: return 3

    return if(prefs.contains(BubudukeKeyName)) {
        0
    }
    else {
        5
    }
}

fun Remove(
    context: Context
): Int {
    val prefs = context.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE)
        ?: return 3

    if(!prefs.contains(BubudukeKeyName)) {
        return 5
    }

    // Success is judged by checking that the key is gone, not by commit's result.
    prefs.edit().remove(BubudukeKeyName).commit()

    if(!prefs.contains(BubudukeKeyName)) {
        RequestBackup(context)
        return 0
    }
    else {
        return 1
    }
}

// -------------------------
// バックアップを要求
// -------------------------
fun RequestBackup(context: Context) {
    // dataChanged only schedules a backup; the system runs the backup agent later.
    val backupManager = BackupManager(context)
    backupManager.dataChanged()
}
