/*
 * Checks the background audio service as the game drives it through the main activity: its
 * foreground notification, which writes reach the audio output, and how a failed bind or a lost
 * service is reported to the game. received measures one write by the change in the output
 * shadow's float count. Each test launches its own main activity.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.AudioOutputShadow

@RunWith(RobolectricTestRunner::class)
class BGAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = launchMain()

    /**
     * Sleeps first so the priming silence, written off the main thread, lands before the baseline
     * and is not counted as part of the write; 960 floats written while playing return 960.
     */
    private fun received(write: () -> Unit): Long {
        Thread.sleep(100) // lets the silence that primes the stream land first
        val before = AudioOutputShadow.floatsReceived.get()
        write()
        return AudioOutputShadow.floatsReceived.get() - before
    }

    @Test
    fun playsStreamAudioUnderItsNotification() {
        activity.startBGAudioService("Mika", "Night stream", "Audio", "OnError"); idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title puts "Watching" before the first argument, and the text puts "Now playing:"
        // before the second.
        assertEquals("Watching Mika", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Now playing: Night stream", notification.extras.getString(Notification.EXTRA_TEXT))
        // Before startPlaying, writes are dropped and nothing reaches the output.
        assertEquals(0L, received { activity.writeAudio(FloatArray(960)) })
        activity.startPlaying()
        assertEquals(960L, received { activity.writeAudio(FloatArray(960)) })
        activity.stopPlaying()
        assertEquals(0L, received { activity.writeAudio(FloatArray(960)) })
        activity.stopBGAudioService(); idle()
        assertEquals(emptyList<String>(), sentToUnity())
    }

    @Test
    fun aRefusedBindIsReported() {
        // Declaring the service unbindable makes bindService fail, so startup fails at once.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, BGAudioService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on Android
        activity.startBGAudioService("Mika", "Night stream", "Audio", "OnError"); idle()
        // The failure is sent to the object and method named by the last two arguments,
        // Audio.OnError.
        assertEquals(listOf("Audio.OnError(Serviceの起動に失敗)"), sentToUnity())
        shadowOf(app).unboundServiceConnections.single().onServiceDisconnected(null)
        // A disconnect that comes after the failed start is still sent, but no longer addressed to
        // Audio.OnError.
        assertEquals(".(Serviceの異常終了)", sentToUnity().last())
    }

    @Test
    fun anUnexpectedDisconnectIsReportedAndDropsTheService() {
        activity.startBGAudioService("Mika", "Night stream", "Audio", "OnError"); idle()
        activity.startPlaying()
        // Acts as the service dying while it is bound and playing.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(null)
        assertEquals(listOf("Audio.OnError(Serviceの異常終了)"), sentToUnity())
        // After the disconnect the service is dropped, so writes reach nothing.
        assertEquals(0L, received { activity.writeAudio(FloatArray(960)) })
    }
}
