/*
 * Reports the device thermal status to Unity. The PowerManager is taken from Unity's current
 * activity when the object is built, and one listener sends each change as text to a fixed Unity
 * object between startObserving and stopObserving.
 */
package altaBex

import android.os.PowerManager
import com.unity3d.player.UnityPlayer

class ThermalStateObserver {
    private val powerManager: PowerManager = UnityPlayer.currentActivity.getSystemService(PowerManager::class.java)

    fun getThermalState(): Int {
        return powerManager.currentThermalStatus
    }

    /**
     * This one instance is both added and removed, so removeThermalStatusListener can match it.
     */
    val listener =
        PowerManager.OnThermalStatusChangedListener { status ->
            // Notify Unity of the new thermal status.
            UnityPlayer.UnitySendMessage("ThermalStateObserverGameObject", "OnThermalStateChanged", status.toString())
        }


    fun startObserving() {
        powerManager.addThermalStatusListener(listener)
    }

    fun stopObserving() {
        powerManager.removeThermalStatusListener(listener)
    }
}
