/*
 * Checks under Robolectric that thermal status changes reach the game only between startObserving
 * and stopObserving, and that the Widevine id and security level come from the shadowed DRM
 * device, with empty strings when it has no id.
 */
package jp.co.brimevio.vr.evtatro.unity

import altaBex.ThermalStateObserver
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.WidevineDrmShadow
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ThermalAndWidevineTest {

    @Test
    fun thermalChangesReachUnityUntilStopped() {
        val power = shadowOf(launchMain().getSystemService(PowerManager::class.java))
        val observer = ThermalStateObserver()
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT)
        assertEquals(PowerManager.THERMAL_STATUS_LIGHT, observer.getThermalState())
        observer.startObserving()
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE); idle()
        observer.stopObserving()
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE); idle()
        // Only SEVERE, whose value is 3, arrives: LIGHT was set before observing began, and NONE
        // was set after it stopped.
        assertEquals(listOf("ThermalStateObserverGameObject.OnThermalStateChanged(3)"), sentToUnity())
    }

    @Test
    fun widevineIdIsTheDeviceIdsNameUuid() {
        WidevineDrmShadow.deviceUniqueId = byteArrayOf(1, 2, 3, 4)
        WidevineDrmShadow.securityLevel = "L3"
        // nameUUIDFromBytes gives a name-based UUID, so the same device id always yields the same
        // string.
        assertEquals(UUID.nameUUIDFromBytes(byteArrayOf(1, 2, 3, 4)).toString(), getWidevineId())
        assertEquals(getWidevineId(), getWidevineId())
        assertEquals("L3", getWidevineSecurityLevel())
        WidevineDrmShadow.deviceUniqueId = null
        assertEquals("", getWidevineId())
        assertEquals("", getWidevineSecurityLevel())
    }
}
