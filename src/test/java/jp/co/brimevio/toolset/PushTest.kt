/*
 * Checks how a push message is handled depending on whether the game's activity is in front. Each
 * test gets its own local image server and a main activity set up in front. receive sends one
 * message through a newly created PushExtensionService and returns the single notification posted,
 * or null when none was. Paused, the message becomes a notification that opens MlvActivity; in
 * front, it goes to the game instead.
 */
package jp.co.brimevio.toolset

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.unity3d.player.UnityPlayer
import jp.co.brimevio.vr.evtatro.unity.EvtatroUnityPlayerActivity
import jp.co.brimevio.vr.evtatro.unity.sentToUnity
import jp.co.brimevio.vr.evtatro.unity.serveFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * JUnit makes a new instance for each test, so each test has a server on a fresh port, which
     * stopServer closes.
     */
    private val server = serveFile("/image.png", "src/main/res/drawable/push_icon.png")
    private val main = Robolectric.buildActivity(EvtatroUnityPlayerActivity::class.java).setup()
    private val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @After
    fun stopServer() = server.stop(0)

    private fun receive(image: String = "image.png"): Notification? {
        val message = RemoteMessage(Bundle().apply {
            putString("google.message_id", "m-7"); putString("title", "Live now"); putString("body", "Mika is on")
            putString("image", "http://127.0.0.1:${server.address.port}/$image")
        })
        Robolectric.buildService(PushExtensionService::class.java).create().get().onMessageReceived(message)
        // singleOrNull is null both when nothing was posted and when more than one notification
        // was.
        return notifications.allNotifications.singleOrNull()
    }

    @Test
    fun aPausedAppGetsANotificationThatOpensMlvActivity() {
        main.pause()
        val notification = receive()!!
        assertEquals("Live now", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Mika is on", notification.extras.getString(Notification.EXTRA_TEXT))
        // The large icon was downloaded from the local server; a 404 leaves it null.
        assertNotNull(notification.getLargeIcon())
        assertEquals("push_icon", RuntimeEnvironment.getApplication().resources.getResourceEntryName(notification.smallIcon.resId))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MlvActivity::class.java.name, tap.component!!.className)
        // The message id travels to MlvActivity as an extra of the tap Intent.
        assertEquals("m-7", tap.getStringExtra("google.message_id"))
        assertEquals(emptyList<String>(), sentToUnity())
    }

    @Test
    fun theMainActivityInFrontHandsTheMessageToUnity() {
        assertNull(receive())
        // The game receives the id followed by the data map, sent to
        // FirebaseMessaging.OnMessageReceived and read back from the Unity log.
        assertEquals(listOf("FirebaseMessaging.OnMessageReceived(m-7 {body=Mika is on, image=http://127.0.0.1:${server.address.port}/image.png, title=Live now})"), sentToUnity())
    }

    @Test
    fun withNoActivityOrNoImageTheNotificationStillPosts() {
        // With UnityPlayer.currentActivity cleared, the message is posted as a notification even
        // though main was never paused.
        UnityPlayer.currentActivity = null
        assertNull(receive("missing.png")!!.getLargeIcon())
    }
}
