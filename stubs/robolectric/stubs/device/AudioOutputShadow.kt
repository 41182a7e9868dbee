package stubs.device

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for the device's audio output: Robolectric 4.18.1 leaves AudioTrack's float PCM write
 * unshadowed (it writes nothing), so this shadow accepts every float and counts what it received.
 */
@Implements(AudioTrack::class)
class AudioOutputShadow : ShadowAudioTrack() {

    @Implementation
    protected fun native_write_float(
        audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, format: Int, isBlocking: Boolean
    ): Int {
        floatsReceived.addAndGet(sizeInFloats.toLong())
        // Always takes every float, even when not blocking; a real track may write fewer when its
        // buffer is full.
        return sizeInFloats
    }

    companion object {
        /** Floats written to every AudioTrack since the last reset, silence included. */
        @JvmField
        val floatsReceived = AtomicLong()

        @JvmStatic
        @Resetter
        fun reset() {
            floatsReceived.set(0)
            resetTest()
        }
    }
}
