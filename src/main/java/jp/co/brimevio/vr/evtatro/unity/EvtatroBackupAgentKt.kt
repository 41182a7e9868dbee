/*
 * The preference file the backup agent saves, and its helper key.
 */
@file:JvmName("EvtatroBackupAgentKt")

package jp.co.brimevio.vr.evtatro.unity

const val TargetPreferenceName = "OchadukeDaijin"
const val PreferenceBackupKey = "OchadukePrefs"
