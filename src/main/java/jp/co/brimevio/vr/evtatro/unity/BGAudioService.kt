/*
 * Runs a bound service that, on bind, builds a 48 kHz stereo float AudioTrack in streaming mode,
 * queues silence in it, and promotes itself to a foreground media-playback service with a
 * low-importance notification. A client in the same process reaches the instance through
 * BGAudioBinder. It then calls startPlaying, writeAudio with live samples, and stopPlaying, which
 * pauses, flushes and queues silence again. Failures during setup and a failed silence fill are
 * sent to the Unity object and method named in the bind intent. Silence is written on an IO
 * coroutine scope that onDestroy cancels before releasing the track.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BGAudioService: Service() {

    /**
     * Returned from onBind; a client in the same process casts the IBinder to this type and reads
     * service to call the playback methods directly.
     */
    inner class BGAudioBinder: Binder() {
        val service: BGAudioService = this@BGAudioService
    }

    /**
     * Null until onBind builds it, after a failed build, and after onDestroy; every use goes
     * through ?. so calls in those states do nothing.
     */
    private var track: AudioTrack? = null
    private lateinit var appInfo: ApplicationInfo
    /**
     * Unity target for error messages, taken from the bind intent; stays empty when the extra is
     * absent.
     */
    private var callbackObjectName: String = ""
    private var callbackMethodName: String = ""

    /** 空の音声データのサンプル数 */
    private val emptyAudioLength = 1200

    /** バッファ書き込みリトライ間隔(ms)　*/
    private val bufferingIntervalMs = 10
    /** バッファ書き込みリトライの最大待ち時間(ms) */
    private val maxBufferingWaitMs = 100

    /**
     * Uses the IO dispatcher because silence writes block; SupervisorJob keeps one failed fill
     * from cancelling the scope's other fills.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val binder = BGAudioBinder()

    /**
     * Steps run in order: callback names first so later failures can be reported, then the track,
     * silence, app info and the foreground notification. Returns null, giving the client no
     * binder, when the track, the application info or startForeground fails. A missing
     * NotificationManager is reported, but the binder is still returned without foreground status.
     */
    override fun onBind(intent: Intent): IBinder? {

        callbackObjectName = intent.getStringExtra("callbackObjectName") ?: ""
        callbackMethodName = intent.getStringExtra("callbackMethodName") ?: ""

        try {
            // Float stereo stream at 48 kHz whose buffer size is the platform minimum for that
            // exact format.
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setSampleRate(FREQUENCY_48000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build()
                )
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .setBufferSizeInBytes(
                    AudioTrack.getMinBufferSize(
                        FREQUENCY_48000,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_FLOAT
                    )
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }
        catch(error: Exception) {
            UnityPlayer.UnitySendMessage(
                callbackObjectName,
                callbackMethodName,
                "AudioTrackの作成に失敗: ${error}"
            )
            Log.e("Unity", "AudioTrackの作成に失敗: ${error}")
            return null
        }

        // 1200 frames × 2 channels = 2400 zero floats, 25 ms at 48 kHz, so the track already holds
        // data before startPlaying.
        fillEmptyAudio(emptyAudioLength * CH_STEREO)

        try {
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        }
        catch(e: Exception) {
            UnityPlayer.UnitySendMessage(
                callbackObjectName,
                callbackMethodName,
                "ApplicationInfoの取得に失敗: ${e}"
            )
            Log.e("Unity", "ApplicationInfoの取得に失敗: ${e}")
            return null
        }

        val name = "WatchingLivestream"
        // This channel id must equal the one given to Notification.Builder below; sound, lights
        // and vibration are all turned off.
        val channel = NotificationChannel(
            "BGAudioServiceChannel",
            name,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.enableVibration(false)
        channel.enableLights(false)
        channel.setSound(null, null)

        val manager = getSystemService(NotificationManager::class.java)
        if(manager != null) {
            manager.createNotificationChannel(channel)

            val pendingIntent = PendingIntent.getActivity(
                this,
                1,
                Intent(this, EvtatroUnityPlayerActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            // Icon and colour are resource ids that the app declares in manifest meta-data under
            // the Firebase messaging default-notification keys.
            val smallIcon = appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon")
            val color = ContextCompat.getColor(this, appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_color"))
            // Title and body strings are found by resource name at run time and formatted with the
            // liverName and title extras, or with empty text when those are absent.
            val titleText = getString(
                resources.getIdentifier(
                    "BGNotificationTitleText",
                    "string",
                    packageName
                ),
                intent.getStringExtra("liverName") ?: ""
            )
            val bodyText = getString(
                resources.getIdentifier(
                    "BGNotificationBodyText",
                    "string",
                    packageName
                ),
            intent.getStringExtra("title") ?: ""
            )
            val notification = Notification.Builder(this, "BGAudioServiceChannel")
                .setSmallIcon(smallIcon)
                .setColor(color)
                .setContentTitle(titleText)
                .setContentText(bodyText)
                .setContentIntent(pendingIntent)
                .build()
            try {
                // Notification id 1, with the media playback foreground type.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            }
            catch(e: Exception) {
                UnityPlayer.UnitySendMessage(
                    callbackObjectName,
                    callbackMethodName,
                    "Foreground Serviceの開始に失敗: ${e}"
                )
                Log.e("Unity", "Foreground Serviceの開始に失敗: ${e}")
                return null
            }
        }
        else {
            UnityPlayer.UnitySendMessage(
                callbackObjectName,
                callbackMethodName,
                "NotificationManagerの取得に失敗")
            Log.e("Unity", "NotificationManagerの取得に失敗")
        }


        return binder
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the field turns later startPlaying, stopPlaying and writeAudio calls into
        // no-ops; cancelling the scope stops any silence fill from retrying.
        serviceScope.cancel()
        track?.release()
        track = null
    }

    /**
     * Plays whatever is queued, starting with the silence from onBind or stopPlaying.
     */
    fun startPlaying() {
        track?.play()
    }

    /**
     * Pause must come before flush, because AudioTrack ignores flush on a playing track. The flush
     * drops queued audio, and the track is then refilled with silence for the next start.
     */
    fun stopPlaying() {
        track?.pause()
        track?.flush()

        fillEmptyAudio(emptyAudioLength * CH_STEREO)
    }

    /**
     * Samples are interleaved stereo floats. Nothing is written unless the track is playing, so
     * data passed while paused is dropped; WRITE_BLOCKING holds the caller until all samples are
     * queued.
     */
    fun writeAudio(audio: FloatArray) {
        if(track?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            track?.write(audio, 0, audio.size, AudioTrack.WRITE_BLOCKING)
        }
    }

    /**
     * Queues length zero floats on serviceScope and, after a short write, retries the remainder
     * after bufferingIntervalMs with loopCount + 1. With 10 ms and 100 ms, the limit trips at
     * loopCount 11 (110 > 100), so there are at most 11 attempts before the failure message goes
     * to Unity. Example: 2400 requested and 1800 written, so 600 are retried 10 ms later.
     */
    private fun fillEmptyAudio(length: Int, loopCount: Int = 0) {
        if(bufferingIntervalMs * loopCount > maxBufferingWaitMs) {
            UnityPlayer.UnitySendMessage(
                callbackObjectName,
                callbackMethodName,
                "空の音声データの書き込みに失敗"
            )
            return
        }
        // Checked again on every retry, so filling stops once playback has started.
        if(track?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            return
        }

        serviceScope.launch {
            val writtenFloats = track?.write(FloatArray(length), 0, length, AudioTrack.WRITE_BLOCKING) ?: 0

            if(writtenFloats < length) {
                delay(bufferingIntervalMs.toLong())
                fillEmptyAudio(length - writtenFloats, loopCount + 1)
            }
        }
    }
}
