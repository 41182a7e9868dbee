package stubs.device

import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.UUID

/**
 * Stand-in for the device's Widevine DRM module, which Robolectric 4.18.1 does not have: a run sets
 * the device's unique id and security level; with no id set the device has no Widevine and
 * MediaDrm cannot be created.
 */
@Implements(MediaDrm::class)
class WidevineDrmShadow {

    @Implementation
    protected fun __constructor__(uuid: UUID) {
        // Accepts any scheme UUID once an id is set, unlike MediaDrm on a device, which throws for
        // schemes it lacks.
        if (deviceUniqueId == null) throw UnsupportedSchemeException("no DRM scheme $uuid on this device")
    }

    @Implementation
    protected fun getPropertyByteArray(propertyName: String): ByteArray? =
        if (propertyName == "deviceUniqueId") deviceUniqueId?.clone() else null

    @Implementation
    protected fun getPropertyString(propertyName: String): String? =
        if (propertyName == "securityLevel") securityLevel else null

    /** No native DRM session exists here, so closing has nothing to release. */
    @Implementation
    protected fun close() {
    }

    companion object {
        @JvmField
        var deviceUniqueId: ByteArray? = null
        @JvmField
        var securityLevel: String = ""

        @JvmStatic
        @Resetter
        fun reset() {
            deviceUniqueId = null
            securityLevel = ""
        }
    }
}
