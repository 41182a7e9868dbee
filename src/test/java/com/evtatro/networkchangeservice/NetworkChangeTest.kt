/*
 * Checks how the network monitor reports the default network: reports wait 150 ms and a burst
 * collapses into one, transport and cost follow fixed rules, and a stopped monitor sends nothing.
 * Each test gets a fresh monitor started on unmetered Wi-Fi. The test class itself is the
 * listener, so every report lands in reports as [availability, transport, isExpensive, sequence].
 */
package com.evtatro.networkchangeservice

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import jp.co.brimevio.vr.evtatro.unity.idle
import jp.co.brimevio.vr.evtatro.unity.launchMain
import jp.co.brimevio.vr.evtatro.unity.useDefaultNetwork
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkChangeTest : OtonariNetworkChangeService.NetworkChangeListener {
    private val reports = mutableListOf<List<Int>>()

    override fun onNetworkChanged(availability: Int, transport: Int, isExpensive: Int, sequence: Int) {
        reports += listOf(availability, transport, isExpensive, sequence)
    }

    @Before
    fun newProcess() {
        // One monitor per process; each test is a new process with its own ConnectivityManager.
        OtonariNetworkChangeService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Set before startMonitoring, so the first report, sequence 1, is unmetered Wi-Fi: [2, 2,
        // 0, 1].
        useDefaultNetwork(TRANSPORT_WIFI, unmetered = true)
        OtonariNetworkChangeService.startMonitoring(launchMain(), this)
    }

    @Test
    fun reportsTheDefaultNetworkOncePerBurst() {
        idle(150)
        assertEquals(listOf(listOf(2, 2, 0, 1)), reports)
        useDefaultNetwork(TRANSPORT_WIFI)
        useDefaultNetwork(TRANSPORT_CELLULAR, unmetered = true)
        // Both changes happen at the same clock time, and one millisecond short of 150 ms nothing
        // new has been reported.
        idle(149)
        assertEquals(1, reports.size)
        idle(1)
        // Only the latest state is reported, with the sequence one higher; unmetered cellular
        // still counts as expensive, isExpensive 1.
        assertEquals(listOf(2, 3, 1, 2), reports.last())
    }

    @Test
    fun transportAndCostRules() {
        idle(150)
        useDefaultNetwork(TRANSPORT_WIFI); idle(150)
        // Cellular together with Wi-Fi is reported with transport 2, the same as Wi-Fi alone, and
        // isExpensive 1 even though it is unmetered.
        useDefaultNetwork(TRANSPORT_CELLULAR, TRANSPORT_WIFI, unmetered = true); idle(150)
        // With no active network info, the next report becomes [1, 1, 0], as the last expected
        // entry shows.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        OtonariNetworkChangeService.requestCurrentState(); idle(150)
        assertEquals(listOf(listOf(2, 2, 1, 2), listOf(2, 2, 1, 3), listOf(1, 1, 0, 4)), reports.drop(1))
    }

    @Test
    fun nothingAfterStopAndTheSequenceKeepsCounting() {
        idle(150)
        useDefaultNetwork(TRANSPORT_CELLULAR)
        // Stopping before the 150 ms wait ends drops the pending report.
        OtonariNetworkChangeService.stopMonitoring()
        idle(150)
        OtonariNetworkChangeService.requestCurrentState(); idle(150)
        assertEquals(1, reports.size)
        OtonariNetworkChangeService.startMonitoring(RuntimeEnvironment.getApplication(), this); idle(150)
        // The sequence goes on from 1 to 2 across the stop, since only newProcess clears the
        // instance.
        assertEquals(listOf(2, 3, 1, 2), reports.last())
    }
}
