/*
 * Drives the app's Android-side features one after another inside a single Robolectric test, doing
 * the Unity game's calls and printing each result. run launches the main activity once and hands
 * that same activity, or its controller, to each section in a fixed order, so later sections see
 * whatever state earlier ones left behind. What the code sends back to the game is read from the
 * log tag UnityPlayer.TAG, and unity() keeps a cursor into that log so each call prints only new
 * entries. idle() advances the main looper so that posted work runs before results are read.
 */
import altaBex.ThermalStateObserver
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.backup.BackupManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.PowerManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.evtatro.keyboardplugin.IUnityCallback
import com.evtatro.keyboardplugin.KeyboardObserver
import com.evtatro.networkchangeservice.OtonariNetworkChangeService
import com.google.firebase.messaging.RemoteMessage
import com.unity3d.player.UnityPlayer
import jp.co.brimevio.toolset.MlvActivity
import jp.co.brimevio.toolset.PushExtensionService
import jp.co.brimevio.vr.evtatro.unity.CheckExists
import jp.co.brimevio.vr.evtatro.unity.Create
import jp.co.brimevio.vr.evtatro.unity.CustomTabsActivity
import jp.co.brimevio.vr.evtatro.unity.EvtatroBackupAgent
import jp.co.brimevio.vr.evtatro.unity.EvtatroUnityPlayerActivity
import jp.co.brimevio.vr.evtatro.unity.Get
import jp.co.brimevio.vr.evtatro.unity.Remove
import jp.co.brimevio.vr.evtatro.unity.StartCustomTabsActivity
import jp.co.brimevio.vr.evtatro.unity.barViews
import jp.co.brimevio.vr.evtatro.unity.getWidevineId
import jp.co.brimevio.vr.evtatro.unity.getWidevineSecurityLevel
import jp.co.brimevio.vr.evtatro.unity.idle
import jp.co.brimevio.vr.evtatro.unity.serveFile
import jp.co.brimevio.vr.evtatro.unity.useDefaultNetwork
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.device.AudioOutputShadow
import stubs.device.ChromeCustomTabs
import stubs.device.WidevineDrmShadow

/**
 * The start: does the Unity game's part, and Android's where Robolectric has none, for every job,
 * and prints what comes back. Run it with `mvn -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The Robolectric application; system services fetched from it are the same ones the shadowOf
     * calls below inspect.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Count of Unity log entries already printed; unity() relies on the log only growing during
     * the test, so dropping this many leaves exactly the new ones.
     */
    private var logsSeen = 0

    /** Prints what the code sent to the game since the last call. */
    private fun unity() {
        val logs = ShadowLog.getLogsForTag(UnityPlayer.TAG)
        logs.drop(logsSeen).forEach { println("    Unity <- ${it.msg}") }
        // Advance the cursor: with 3 entries seen and 5 now logged, entries 4 and 5 are printed
        // and the count becomes 5.
        logsSeen = logs.size
    }

    /**
     * First view of type T in the input bar dialog, searched outermost first; first() throws if
     * there is none, so the bar must already be shown.
     */
    private inline fun <reified T : View> barView(): T = barViews().filterIsInstance<T>().first()

    @Test
    fun run() {
        // The launcher intent declared in the manifest; the !! ends the run if no launcher
        // activity exists.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start and resume, so it is in front when the
        // sections begin.
        val main = Robolectric.buildActivity(EvtatroUnityPlayerActivity::class.java, launch).setup()
        val activity = main.get()
        println("Launched ${activity.javaClass.simpleName}")
        // Every section shares this one activity; push pauses it and resumes it before returning,
        // so the sections after it find it in front as the earlier ones did.
        keyboardAndTouches(activity)
        backgroundAudio(activity)
        network(activity)
        thermal()
        push(main)
        storedId(activity)
        customTab(activity)
        widevine()
    }

    private fun keyboardAndTouches(activity: EvtatroUnityPlayerActivity) {
        println("Keyboard input bar")
        // Registered before the feature starts, so every keyboard message from the first show
        // onward reaches this printer.
        KeyboardObserver.registerCallback(object : IUnityCallback {
            override fun onReceiveMessage(type: Int, message: String) = println("    keyboard message $type '$message'")
            override fun onReceiveTouchEvent(id: Int, type: Int, x: Float, y: Float) = println("    touch pointer $id type $type at ($x, $y)")
        })
        activity.startKeyboardFeature()
        // The !! stops the run if starting the feature left no observer.
        val keyboard = activity.getKeyboardObserver()!!
        // showKeyboard posts its work; idle() runs it so the bar dialog exists before barView
        // looks for its views.
        keyboard.showKeyboard(); idle()
        println("  shown: visible=${keyboard.isKeyboardVisible()}")
        keyboard.setText("Hello")
        // Appending through the EditText, as typing would, shows that getText reads the bar's live
        // contents: "Hello" plus " world" gives "Hello world".
        barView<EditText>().append(" world")
        println("  getText '${keyboard.getText()}'; OK tapped:")
        // Tapping OK submits the text; the idle lets the hide finish before visibility is read.
        barView<Button>().performClick(); idle()
        // isDone is read twice on purpose: the first read reports the submit as 1 and clears it,
        // so the second gives 0.
        println("  isDone ${keyboard.isDone()}, then ${keyboard.isDone()}; visible=${keyboard.isKeyboardVisible()}")
        keyboard.showKeyboard(); idle()
        println("  shown again, then hideKeyboard:")
        // Hiding from code counts as a cancel, which isCancelled then reports once.
        keyboard.hideKeyboard(); idle()
        println("  isCancelled ${keyboard.isCancelled()}")
        // The limit applies to what is typed next; in KeyboardTest a limit of 3 cuts an appended
        // "abcdef" to "abc", and a limit of 0 lifts it.
        keyboard.setMaxLength(5)
        keyboard.showKeyboard(); idle()
        barView<EditText>().append("abcdefgh")
        println("  with setMaxLength(5), typing 'abcdefgh' leaves '${keyboard.getText()}'")
        println("  a second showKeyboard while open (ignored):")
        // A show while the bar is open or opening is ignored: no second WILL_OPEN, SHOW or dialog
        // follows.
        keyboard.showKeyboard(); idle()

        println("Touches outside the input bar go to Unity")
        // getContentRectOnScreen fills a caller-supplied Rect with the bar's on-screen bounds, and
        // the touches below are placed relative to it.
        val rect = Rect().also { keyboard.getContentRectOnScreen(it) }
        println("  bar at $rect; keyboard rect ${keyboard.getKeyboardRect().toList()}")
        println("  a touch below the bar (down, move, up):")
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // y is 100 px below the bar's bottom edge, so each event lies outside the bar and is
            // forwarded to the game callback with its masked action as type: DOWN 0, MOVE 2, UP 1.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20f, rect.bottom + 100f, 0))
        }
        println("  a touch inside the bar (not forwarded):")
        // The bar's exact centre lies inside it, so no touch callback fires.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0))
        println("  hideKeyboard, releaseKeyboardFeature:")
        keyboard.hideKeyboard(); idle()
        activity.releaseKeyboardFeature()
    }

    private fun backgroundAudio(activity: EvtatroUnityPlayerActivity) {
        println("Background audio of a live stream")
        // The last two arguments name the game object and method that receive failures; the
        // notification's title and text are built from the first two.
        activity.startBGAudioService("Mika", "Evening stream", "AudioPlayer", "OnAudioError"); idle()
        // last() is the notification just posted when the service started in the foreground.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        println("  foreground notification '${notification.extras.getString(Notification.EXTRA_TITLE)}' / '${notification.extras.getString(Notification.EXTRA_TEXT)}'")
        Thread.sleep(100) // the silence that primes the stream is written off the main thread
        // One baseline serves both prints, so the second total also covers the first write;
        // because nothing reaches the output before startPlaying, the second print shows only the
        // 960 floats written after it.
        val before = AudioOutputShadow.floatsReceived.get()
        // 960 floats are the 480 frames named in the print, two floats per frame; before
        // startPlaying the write is dropped.
        activity.writeAudio(FloatArray(960))
        println("  writeAudio of 480 frames before startPlaying: output received ${AudioOutputShadow.floatsReceived.get() - before} floats")
        activity.startPlaying()
        activity.writeAudio(FloatArray(960))
        println("  after startPlaying: output received ${AudioOutputShadow.floatsReceived.get() - before} floats")
        println("  stopPlaying, stopBGAudioService (no failure sent to Unity):")
        activity.stopPlaying()
        Thread.sleep(100) // as after startBGAudioService, the silence is queued off the main thread
        // unity() after this prints nothing new, because stopping in this order sends no failure
        // to the game.
        activity.stopBGAudioService(); idle()
        unity()
    }

    private fun network(activity: EvtatroUnityPlayerActivity) {
        println("Network change monitoring")
        // The default network is set to unmetered Wi-Fi before monitoring starts, so the first
        // report reads availability 2, transport 2, isExpensive 0, sequence 1.
        useDefaultNetwork(NetworkCapabilities.TRANSPORT_WIFI, unmetered = true)
        val listener = object : OtonariNetworkChangeService.NetworkChangeListener {
            override fun onNetworkChanged(availability: Int, transport: Int, isExpensive: Int, sequence: Int) =
                println("    onNetworkChanged(availability=$availability, transport=$transport, isExpensive=$isExpensive, sequence=$sequence)")
        }
        println("  startMonitoring on unmetered Wi-Fi:")
        // Reports are held back 150 ms and a burst collapses into one; NetworkChangeTest sees
        // nothing after idle(149), so 150 is the shortest wait that flushes a report.
        OtonariNetworkChangeService.startMonitoring(activity, listener); idle(150)
        println("  switch to metered cellular (a burst of callbacks):")
        // useDefaultNetwork fires both onCapabilitiesChanged and onAvailable on every callback,
        // yet only one report results: metered cellular, (2, 3, 1, 2).
        useDefaultNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, unmetered = false); idle(150)
        println("  requestCurrentState:")
        // Asks for a report of the current state even though nothing changed; it too arrives only
        // after the 150 ms wait.
        OtonariNetworkChangeService.requestCurrentState(); idle(150)
        OtonariNetworkChangeService.stopMonitoring()
        println("  after stopMonitoring, requestCurrentState (nothing):")
        // After stopMonitoring the request produces nothing, though the sequence counter keeps its
        // value for a later restart.
        OtonariNetworkChangeService.requestCurrentState(); idle(150)
        println("  startMonitoring with a null context (skipped):")
        // With a null context startMonitoring returns without monitoring, so no report follows the
        // wait.
        OtonariNetworkChangeService.startMonitoring(null, listener); idle(150)
    }

    private fun thermal() {
        println("Thermal state")
        // A fresh observer; getThermalState can be read before startObserving.
        val observer = ThermalStateObserver()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        println("  getThermalState ${observer.getThermalState()}")
        observer.startObserving()
        // Only changes made after startObserving are sent to the game, and idle() runs any posted
        // work before the Unity log is read.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE); idle()
        unity()
        observer.stopObserving()
        println("  after stopObserving, a change to severe (nothing sent):")
        // The observer has stopped, so this severe change sends nothing and unity() prints no new
        // line.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE); idle()
        unity()
    }

    private fun push(main: ActivityController<EvtatroUnityPlayerActivity>) {
        println("Push notifications")
        // Serves a drawable over local HTTP as the push image; serveFile binds port 0, so the real
        // port is read from server.address.
        val server = serveFile("/banner.png", "src/main/res/drawable/ic_send_commnet.png")
        val base = "http://127.0.0.1:${server.address.port}"
        // The google.message_id key becomes the RemoteMessage's id, and title, body and image end
        // up in its data map.
        fun message(id: String, image: String) = RemoteMessage(Bundle().apply {
            putString("google.message_id", id); putString("title", "Mika is live"); putString("body", "Come and watch"); putString("image", image)
        })
        // Robolectric builds and creates the service without delivering anything;
        // onMessageReceived is then called directly.
        val service = Robolectric.buildService(PushExtensionService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        /** Delivers a push and prints what comes of it; returns the posted notification's tap. */
        fun deliver(id: String, image: String): Intent? {
            // Notification does not override equality, so the set difference between before and
            // after isolates exactly what this delivery posted.
            val before = notifications.allNotifications.toSet()
            service.onMessageReceived(message(id, image))
            // singleOrNull gives null when nothing was posted, as when main is in front and the
            // message goes to the game instead, and also when more than one appeared.
            val tap = (notifications.allNotifications - before).singleOrNull()?.let { n ->
                println("  notification '${n.extras.getString(Notification.EXTRA_TITLE)}' / '${n.extras.getString(Notification.EXTRA_TEXT)}', large icon: ${n.getLargeIcon() != null}")
                // The PendingIntent shadow exposes the Intent it wraps; its component and extras
                // show where a tap leads.
                shadowOf(n.contentIntent).savedIntent.also { println("  its tap opens ${it.component?.shortClassName} with ${it.extras?.keySet()?.sorted()}") }
            }
            unity()
            return tap
        }
        println("  ${main.get().javaClass.simpleName} in front:")
        // With main resumed, the push is handed to the game and no notification is posted, so only
        // the Unity line prints.
        deliver("m-1", "$base/banner.png")
        // Pausing main takes it out of the front, so the next push becomes a notification.
        main.pause()
        println("  paused:")
        // The !! stops the run if the paused-state push posted no notification.
        val tap = deliver("m-2", "$base/banner.png")!!
        // Log position before the launch, so only the entries MlvActivity writes this time are
        // printed.
        val toolsetLogs = ShadowLog.getLogsForTag("EvtatroToolset").size
        // Builds MlvActivity from the tap's Intent, as a tap on the notification would open it.
        val opened = Robolectric.buildActivity(MlvActivity::class.java, tap).setup()
        ShadowLog.getLogsForTag("EvtatroToolset").drop(toolsetLogs).map { it.msg }
            .filter { it == "onCreate" || it.startsWith("key") }.forEach { println("    MlvActivity: $it") }
        // Tears the opened activity down, then main is resumed and paused again to put the app
        // back in the background for the next case.
        opened.pause().stop().destroy()
        main.resume()
        main.pause()
        println("  paused again, the image URL missing on the server:")
        // missing.png is not served, so the image request gets 404; the notification still posts,
        // only without a large icon.
        deliver("m-3", "$base/missing.png")
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0)
        // Leaves main resumed, in front again for the later sections.
        main.resume()
    }

    private fun storedId(activity: Context) {
        println("A stored id with backup")
        val backup = shadowOf(BackupManager(app))
        // Create returns 0 when it stores and 4 when an id already exists, keeping the first one;
        // CheckExists returns 0 when an id is present and 5 when none is.
        println("  Create ${Create(activity, "bubu-0001")}, Create again ${Create(activity, "bubu-0002")}, Get '${Get(activity)}', CheckExists ${CheckExists(activity)}")
        // Remove returns 0 when it deletes and 5 when nothing was stored.
        println("  Remove ${Remove(activity)}, CheckExists ${CheckExists(activity)}, Remove again ${Remove(activity)}")
        // Only successful changes ask for a backup: one Create and one Remove give 2, while the
        // refused Create and the second Remove add none.
        println("  backup requests: ${backup.dataChangedCount}")
        val agent = EvtatroBackupAgent()
        // attach is not public, so reflection hands the agent a Context, as the system does before
        // onCreate.
        ReflectionHelpers.callInstanceMethod<Any>(agent, "attach", ClassParameter.from(Context::class.java, app))
        agent.onCreate()
        // The dispatcher and its helper map are hidden framework fields, read through reflection
        // to list which preference files each helper backs up.
        val helpers = ReflectionHelpers.getField<Map<String, Any>>(ReflectionHelpers.callInstanceMethod<Any>(agent, "getDispatcher"), "mHelpers")
        helpers.forEach { (key, helper) -> println("  backup agent helper '$key' backs up ${ReflectionHelpers.getField<Array<String>>(helper, "mPrefGroups").toList()}") }
    }

    private fun customTab(activity: EvtatroUnityPlayerActivity) {
        println("A web page in a custom tab")
        // Registers the ChromeCustomTabs browser service; the returned handle lets the test mark
        // when the page has finished loading.
        val chrome = ChromeCustomTabs.install(app)
        fun open(): ActivityController<CustomTabsActivity> {
            // The last two arguments name the game object and method that receive the close
            // result.
            StartCustomTabsActivity(activity, "https://example.com/live", "WebView", "OnClosed")
            // Robolectric records started activities instead of launching them, so the recorded
            // Intent is taken and CustomTabsActivity is built from it.
            return Robolectric.buildActivity(CustomTabsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().also { idle() }
        }
        val tab = open()
        // CustomTabsActivity in turn starts a VIEW Intent for the URL, aimed at the browser
        // package.
        val launched = shadowOf(tab.get()).nextStartedActivity
        println("  launched ${launched.data} in ${launched.`package`}")
        // Marks the page as loaded; coming back without this is reported as Error_BrowserNotOpen.
        chrome.finishNavigation(); idle()
        // Stopping and then restarting the tab activity is the user coming back from the browser.
        tab.pause().stop()
        println("  back from the tab:")
        tab.restart(); idle()
        // A destroy after that return sends Close; a destroy with no return would send
        // Error_ActivityCloseError.
        tab.pause().stop().destroy()
        unity()
        println("  without Chrome:")
        // With the service removed no browser is available, so opening fails at once with
        // Error_PackageName followed by ErrorClose.
        shadowOf(app.packageManager).removeService(ComponentName(ChromeCustomTabs.PACKAGE, ChromeCustomTabs::class.java.name))
        open().pause().stop().destroy()
        unity()
    }

    private fun widevine() {
        println("Widevine device id")
        // The shadow answers the device id query with these bytes; getWidevineId is called twice
        // so both results can be compared.
        WidevineDrmShadow.deviceUniqueId = "device-1234".toByteArray()
        WidevineDrmShadow.securityLevel = "L1"
        println("  getWidevineId ${getWidevineId()}, again ${getWidevineId()}; security level ${getWidevineSecurityLevel()}")
        // With a null id the calls behave as on a device without Widevine.
        WidevineDrmShadow.deviceUniqueId = null
        println("  on a device without Widevine: id '${getWidevineId()}', level '${getWidevineSecurityLevel()}'")
    }
}
