package jp.co.brimevio.vr.evtatro.unity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.unity3d.player.UnityPlayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** What the code sent to the game, as the Unity stand-in logs it: "object.method(message)". */
fun sentToUnity(): List<String> = ShadowLog.getLogsForTag(UnityPlayer.TAG).map { it.msg }

fun launchMain(): EvtatroUnityPlayerActivity =
    Robolectric.buildActivity(EvtatroUnityPlayerActivity::class.java).setup().get()

private fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The views of the latest dialog, the keyboard input bar, outermost first. */
fun barViews(): List<View> = ShadowDialog.getLatestDialog().window!!.decorView.all()
