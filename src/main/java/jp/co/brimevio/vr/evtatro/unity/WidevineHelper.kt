/*
 * Reads Widevine properties through a short-lived MediaDrm. If the MediaDrm cannot be built, each
 * getter returns an empty string. Otherwise use closes it after one property read.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.media.MediaDrm
import java.util.UUID

fun getWidevineId(): String {
    val mediaDrm = createMediaDrm() ?: return ""
    val widevineIdBytes = mediaDrm.use { it.getPropertyByteArray("deviceUniqueId") }
    // nameUUIDFromBytes hashes the raw id into a name-based UUID, so the result is always in
    // standard UUID text form.
    return UUID.nameUUIDFromBytes(widevineIdBytes).toString()
}

fun getWidevineSecurityLevel(): String {
    val mediaDrm = createMediaDrm() ?: return ""
    return mediaDrm.use { it.getPropertyString("securityLevel") }
}

fun createMediaDrm(): MediaDrm? {
    return try {
        val widevineUuid = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
        MediaDrm(widevineUuid)
    } catch (e: Exception) {
        null
    }
}
