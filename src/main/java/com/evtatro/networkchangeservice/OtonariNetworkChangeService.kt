/*
 * Reports the device's default network as availability, transport and cost codes to a single
 * listener, debounced on the main thread. The static entry points lazily create one shared
 * instance, which registers a default-network callback with ConnectivityManager. Every callback
 * event, plus the initial start and requestCurrentState, cancels and re-posts one shared runnable
 * 150 ms ahead. When that runnable fires, it reads the active network's capabilities into a
 * Snapshot, bumps the sequence counter and calls the listener. stopMonitoring clears the listener,
 * drops any pending report and unregisters the callback. isMonitoring gates both scheduling and
 * emission.
 */
package com.evtatro.networkchangeservice

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Service plugin for network change events.
 *
 * Watches the default network and reports its state to a listener,
 * at most once per burst of events (150ms after the last one).
 *
 * ```
 * Requires this in the Manifest:
 *   <uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />
 * ```
 * Usage:
 * ```
 * OtonariNetworkChangeService.startMonitoring(getApplicationContext(), new OtonariNetworkChangeService.NetworkChangeListener() {
 *     public void onNetworkChanged(int availability, int transport, int isExpensive, int sequence) {
 *         // handle the change
 *     }
 * });
 * ```
 */
class OtonariNetworkChangeService private constructor(appContext: Context)
{
    /**
     * Nullable because the `as?` cast yields null if the system service is missing. Each reader
     * then falls back to an UNKNOWN snapshot.
     */
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Checked again when the delayed runnable fires, so a report already queued before stop, or a
     * late system callback, does nothing.
     */
    private var isMonitoring = false
    private var listener: NetworkChangeListener? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Incremented just before each listener call, so the first report carries 1. stopInternal
     * never resets it, so numbering continues after a restart on the same instance.
     */
    private var sequence = 0

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This single runnable instance is what lets removeCallbacks cancel the pending post; the
     * debounce depends on posting the same object every time.
     */
    private val dispatchRunnable = Runnable { emitCurrentSnapshot() }

    init {
        connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    interface NetworkChangeListener
    {
        /**
         * when the network state changes,
         * this listener is called with args:
         * @param availability network availability (unknown, offline or online)
         * @param transport the kind of transport in use
         * @param isExpensive 1 if the network is cellular or metered, otherwise 0
         * @param sequence 1 for the first call and then +1 for each call
         */
        fun onNetworkChanged(availability: Int, transport: Int, isExpensive: Int, sequence: Int)
    }

    private data class Snapshot(val availability: Int, val transport: Int, val isExpensive: Int)

    /**
     * A repeat start while monitoring only swaps in the new listener and schedules a fresh report,
     * so no second callback is registered.
     */
    private fun startInternal(listener: NetworkChangeListener) {
        this.listener = listener
        if (isMonitoring) {
            scheduleSnapshotDispatch()
            return
        }
        isMonitoring = true
        networkCallback = createNetworkCallback()

        /**
         * Without a ConnectivityManager, the UNKNOWN report goes out immediately on the caller's
         * thread, bypassing the debounce, and isMonitoring stays true.
         */
        val manager = connectivityManager ?: run {
            dispatchSnapshot(Snapshot(AVAILABILITY_UNKNOWN, TRANSPORT_UNKNOWN, 0))
            return
        }

        /**
         * A failure is only logged; monitoring stays on and the report scheduled below still runs.
         */
        try {
            // only default network.
            manager.registerDefaultNetworkCallback(networkCallback!!)
        } catch (security: SecurityException) {
            Log.w(TAG, "ACCESS_NETWORK_STATE is missing", security)
        } catch (runtime: RuntimeException) {
            Log.w(TAG, "register network callback failed", runtime)
        }

        // also reports the initial state.
        scheduleSnapshotDispatch()
    }

    /**
     * The listener is cleared and the pending runnable removed before unregistering, so a queued
     * report cannot reach the old listener. Unregister errors are swallowed and the callback is
     * dropped either way.
     */
    private fun stopInternal() {
        isMonitoring = false
        listener = null
        mainHandler.removeCallbacks(dispatchRunnable)

        val manager = connectivityManager
        val callback = networkCallback
        if (manager != null && callback != null) {
            try {
                manager.unregisterNetworkCallback(callback)
            } catch (ignored: RuntimeException) {}
        }
        networkCallback = null
    }

    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                scheduleSnapshotDispatch()
            }
            override fun onLost(network: Network) {
                scheduleSnapshotDispatch()
            }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                scheduleSnapshotDispatch()
            }
            override fun onUnavailable() {
                scheduleSnapshotDispatch()
            }
        }
    }

    /**
     * Example: onAvailable at t=0 posts for t=150; onCapabilitiesChanged at t=40 cancels that post
     * and re-posts for t=190, so the listener sees one call.
     */
    private fun scheduleSnapshotDispatch() {
        if (!isMonitoring) {
            return
        }
        mainHandler.removeCallbacks(dispatchRunnable)
        // Collapse bursts of callbacks into a single update.
        mainHandler.postDelayed(dispatchRunnable, DISPATCH_DEBOUNCE_MSEC)
    }

    private fun emitCurrentSnapshot() {
        if (!isMonitoring) {
            return
        }
        val snapshot = buildCurrentSnapshot()
        dispatchSnapshot(snapshot)
    }

    /**
     * When there is no listener or no snapshot, nothing is called and the sequence is not
     * consumed.
     */
    private fun dispatchSnapshot(snapshot: Snapshot?) {
        val targetListener = listener
        if (targetListener == null || snapshot == null) {
            return
        }
        sequence += 1
        targetListener.onNetworkChanged(snapshot.availability, snapshot.transport,
            snapshot.isExpensive, sequence)
    }

    /**
     * Example: an active Wi‑Fi network flagged NOT_METERED gives Snapshot(ONLINE=2, WIFI=2, 0). No
     * active network, or no capabilities for it, gives Snapshot(OFFLINE=1, NONE=1, 0).
     */
    private fun buildCurrentSnapshot(): Snapshot {
        val manager = connectivityManager ?: return Snapshot(AVAILABILITY_UNKNOWN,
            TRANSPORT_UNKNOWN, 0)

        val network = manager.activeNetwork ?: return Snapshot(AVAILABILITY_OFFLINE,
            TRANSPORT_NONE, 0)

        val capabilities = manager.getNetworkCapabilities(network) ?: return Snapshot(
            AVAILABILITY_OFFLINE, TRANSPORT_NONE,0)
        val transport = transportFromCapabilities(capabilities)
        val expensive =isExpensive(capabilities)
        return Snapshot(AVAILABILITY_ONLINE, transport, expensive)
    }

    /**
     * The check order decides ties: a network reporting both Wi‑Fi and cellular transports maps to
     * Wi‑Fi.
     */
    private fun transportFromCapabilities(capabilities: NetworkCapabilities): Int {
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TRANSPORT_WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TRANSPORT_CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TRANSPORT_ETHERNET
            else -> TRANSPORT_OTHER
        }
    }

    /**
     * Cellular always counts as expensive, even when flagged unmetered. Any other transport counts
     * as expensive only when NOT_METERED is absent, e.g. a metered Wi‑Fi hotspot gives 1.
     */
    private fun isExpensive(capabilities: NetworkCapabilities): Int {
        val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        return if (isCellular ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) 1 else 0
    }

    private fun transportFromLegacyType(type: Int): Int {
        return when (type) {
            ConnectivityManager.TYPE_WIFI -> TRANSPORT_WIFI
            ConnectivityManager.TYPE_MOBILE -> TRANSPORT_CELLULAR
            ConnectivityManager.TYPE_ETHERNET -> TRANSPORT_ETHERNET
            else -> TRANSPORT_OTHER
        }
    }

    companion object {
        private const val TAG = "OtonariNetworkChange"
        private const val DISPATCH_DEBOUNCE_MSEC = 150L
        private const val AVAILABILITY_UNKNOWN = 0
        private const val AVAILABILITY_OFFLINE = 1
        private const val AVAILABILITY_ONLINE = 2
        private const val TRANSPORT_UNKNOWN = 0
        private const val TRANSPORT_NONE = 1
        private const val TRANSPORT_WIFI = 2
        private const val TRANSPORT_CELLULAR = 3
        private const val TRANSPORT_ETHERNET = 4
        private const val TRANSPORT_OTHER = 5

        /**
         * Created on the first valid start and kept after stop, so later starts reuse it along
         * with its sequence counter.
         */
        private var instance: OtonariNetworkChangeService? = null

        /**
         * start network state observation.
         *
         * @param context any context; its application context is kept.
         * @param listener the listener
         */
        @JvmStatic
        fun startMonitoring(context: Context?, listener: NetworkChangeListener?) {
            // Both parameters are nullable so Java callers can pass null; such a call is logged
            // and ignored instead of throwing.
            if (context == null || listener == null) {
                Log.w(TAG, "context or listener is null; startMonitoring skipped")
                return
            }
            val appContext = context.applicationContext
            // Only the first call's context is used, and only to look up ConnectivityManager in
            // the constructor; it is not stored. Later contexts are ignored.
            if (instance == null) {
                instance = OtonariNetworkChangeService(appContext)
            }
            instance?.startInternal(listener)
        }

        /**
         * stop it
         */
        @JvmStatic
        fun stopMonitoring() {
            // Does nothing before the first start. A later start re-registers a new callback.
            instance?.stopInternal()
        }

        /**
         * schedule a report of the current state while monitoring
         */
        @JvmStatic
        fun requestCurrentState() {
            // Has no effect before the first start or after stop, because scheduleSnapshotDispatch
            // returns early when not monitoring.
            instance?.scheduleSnapshotDispatch()
        }
    }
}
