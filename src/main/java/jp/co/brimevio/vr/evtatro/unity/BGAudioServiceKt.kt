@file:JvmName("BGAudioServiceKt")

package jp.co.brimevio.vr.evtatro.unity

/**
 * These match the 48 kHz stereo format BGAudioService builds.
 */
private const val FREQUENCY_48000: Int = 48000
private const val CH_STEREO = 2
