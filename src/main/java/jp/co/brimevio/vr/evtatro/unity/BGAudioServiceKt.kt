@file:JvmName("BGAudioServiceKt")

package jp.co.brimevio.vr.evtatro.unity

/**
 * The 48 kHz stereo format BGAudioService builds.
 */
internal const val FREQUENCY_48000: Int = 48000
internal const val CH_STEREO = 2
