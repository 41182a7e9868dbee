/*
 * Shared helpers for the Robolectric tests: advancing the main looper's clock, reading what was
 * sent to the game, launching the main activity, finding the input bar's views, changing the
 * default network and serving a file over local HTTP. sentToUnity and barViews read Robolectric's
 * recorded log and latest dialog, so they reflect everything since the test began.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Advances the paused main looper's clock by millis and runs every task due by then; 0 runs only
 * what is already due, and idle(150) reaches the network monitor's delayed reports.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** What the code sent to the game, as the Unity stand-in logs it: "object.method(message)". */
fun sentToUnity(): List<String> = ShadowLog.getLogsForTag(UnityPlayer.TAG).map { it.msg }

/**
 * Builds the main activity and takes it through setup until it is resumed.
 */
fun launchMain(): EvtatroUnityPlayerActivity =
    Robolectric.buildActivity(EvtatroUnityPlayerActivity::class.java).setup().get()

/**
 * Preorder walk: the view itself, then each child's subtree in child order, so index 0 is always
 * the root.
 */
private fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The views of the latest dialog, the keyboard input bar, outermost first. */
fun barViews(): List<View> = ShadowDialog.getLatestDialog().window!!.decorView.all()

/** Gives the default network these transports, as the system would, and tells the callbacks. */
fun useDefaultNetwork(vararg transports: Int, unmetered: Boolean = false) {
    // The !! below needs an active network to exist already; the capabilities are built from
    // scratch, so earlier transports and NOT_METERED do not carry over.
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val manager = shadowOf(connectivity)
    val network = connectivity.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    transports.forEach { shadowOf(caps).addTransportType(it) }
    // Without unmetered the capabilities lack NOT_METERED, so the network counts as metered.
    if (unmetered) shadowOf(caps).addCapability(NET_CAPABILITY_NOT_METERED)
    manager.setNetworkCapabilities(network, caps)
    // Each callback gets a capabilities change and then an availability call for the same network:
    // two calls in one burst.
    manager.networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps); it.onAvailable(network) }
}

/** A server on 127.0.0.1 that serves the given file at [path]; other paths get 404. */
fun serveFile(path: String, file: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // The file is read once, when the server is made, relative to the working directory; a missing
    // file throws here.
    val bytes = File(file).readBytes()
    // Content-Length is the file size, and use closes the body, which ends the exchange.
    createContext(path) { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { body -> body.write(bytes) } }
    // Bound to port 0, so the system picks a free port, which callers read from address.port.
    start()
}
