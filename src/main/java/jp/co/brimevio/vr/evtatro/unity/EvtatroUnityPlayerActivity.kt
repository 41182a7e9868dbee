/*
 * An activity that lets Unity drive a bound background audio service and an optional keyboard
 * observer. startBGAudioService stores the Unity callback target and binds. onServiceConnected
 * then fills bgAudioService, which startPlaying, stopPlaying and writeAudio need; until then those
 * calls do nothing. Any failure is sent to the stored Unity object and method, and the code then
 * unbinds, drops the service and clears the callback. A static flag gates the keyboard feature,
 * and while the keyboard is shown, dispatchTouchEvent sends touches outside its content rect to
 * the observer.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Rect
import android.os.IBinder
import android.util.Log
import android.view.MotionEvent
import jp.co.brimevio.toolset.MlvActivity
import com.evtatro.keyboardplugin.KeyboardObserver
import com.evtatro.keyboardplugin.TouchEventType
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmStatic
import kotlin.ranges.coerceIn

/**
 * UnityPlayerActivityの拡張クラス(簡易MainActivity)。
 * AndroidOnlyの機能は、ここに記述する
 */
class EvtatroUnityPlayerActivity : MlvActivity() {

    companion object {
        @Volatile
        private var feature_newkeyboard_enabled = true

        @JvmStatic
        fun getNewAndroidKeyboardFlag(): Boolean {
            return feature_newkeyboard_enabled
        }

        @JvmStatic
        fun setNewAndroidKeyboardFlag(flag : Boolean) {
            feature_newkeyboard_enabled = flag
        }
    }

    // BgAudioService
    private var bgAudioService: BGAudioService? = null
    /**
     * This is true only between a bindService that returned true and the call to
     * onServiceConnected, so stopBGAudioService can still unbind in that window.
     */
    private var bgAudioBindPending = false
    /**
     * These name the Unity object and method that get error texts; clearCallback sets both back to
     * empty.
     */
    private var callbackObjectName: String = ""
    private var callbackMethodName: String = ""

    private val bgAudioConnection = object: ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The cast only works for the local binder type of BGAudioService; any other
                // IBinder throws ClassCastException.
                val binder = service as BGAudioService.BGAudioBinder
                bgAudioBindPending = false
                bgAudioService = binder.service
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Service が予期せず終了したことを Unity に通知
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Serviceの異常終了")
                Log.e("Unity", "Serviceの異常終了")

                // Dropping the reference turns the play, stop and write calls into no-ops until
                // the service is bound again.
                this@EvtatroUnityPlayerActivity.bgAudioService = null
                clearCallback()
            }
        }

    /**
     * The callback names are stored before binding so that a failure inside this call can already
     * be reported. The same names also go to the service as intent extras. Success is not known
     * here: it arrives later through onServiceConnected.
     */
    fun startBGAudioService(liverName: String, title: String, callbackObjectName: String, callbackMethodName: String) {
        this.callbackObjectName = callbackObjectName
        this.callbackMethodName = callbackMethodName

        val intent = Intent(this, BGAudioService::class.java)

        intent.putExtra("liverName", liverName)
        intent.putExtra("title", title)
        intent.putExtra("callbackObjectName", callbackObjectName)
        intent.putExtra("callbackMethodName", callbackMethodName)

        try {
            // Service のバインドに失敗したとき Unity に通知
            if (!bindService(intent, bgAudioConnection, BIND_AUTO_CREATE)) {
                // The connection is released even when bindService returns false, before the
                // failure is reported.
                unbindService(bgAudioConnection)

                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Serviceの起動に失敗")
                Log.e("Unity", "Serviceの起動に失敗")
                clearCallback()
            } else {
                bgAudioBindPending = true
            }
        } catch (e: Exception) {
            // Exceptions thrown while binding are reported with their text appended, and they do
            // not reach the caller.
            UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Serviceの起動に失敗: $e")
            Log.e("Unity", "Serviceの起動に失敗: $e")
            clearCallback()
        }
    }

    fun stopBGAudioService() {
        // Unbinds once bindService has succeeded, whether or not onServiceConnected has come yet.
        if (bgAudioService != null || bgAudioBindPending) {
            unbindService(bgAudioConnection)
            bgAudioService = null
            bgAudioBindPending = false
            clearCallback()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the binding here means it never outlives the activity.
        stopBGAudioService()
    }

    private fun clearCallback() {
        callbackObjectName = ""
        callbackMethodName = ""
    }

    /**
     * This does nothing when no service is connected. If the service throws, the error is
     * reported, the activity unbinds and the reference is cleared, so a new startBGAudioService is
     * needed.
     */
    fun startPlaying() {
        if (bgAudioService != null) {
            bgAudioService?.let {
                // 再生に失敗したとき Unity に通知
                try {
                    it.startPlaying()
                } catch (e: Exception) {
                    UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "音声の再生に失敗: $e")
                    Log.e("Unity", "音声の再生に失敗: $e")
                    unbindService(bgAudioConnection)
                    this.bgAudioService = null
                    clearCallback()
                }
            }
        }
    }

    /**
     * Same guard and failure handling as startPlaying, but it stops playback.
     */
    fun stopPlaying() {
        if (bgAudioService != null) {
            bgAudioService?.let {
                try {
                    it.stopPlaying()
                } catch (e: Exception) {
                    UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "音声の停止に失敗 $e")
                    Log.e("Unity", "音声の停止に失敗 $e")
                    unbindService(bgAudioConnection)
                    this.bgAudioService = null
                    clearCallback()
                }
            }
        }
    }

    /**
     * The samples go straight to the service. A failure ends the binding just as in startPlaying.
     */
    fun writeAudio(audio: FloatArray) {
        if (bgAudioService != null) {
            bgAudioService?.let { 
                try {
                    it.writeAudio(audio)
                } catch (e: Exception) {
                    UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "音声データの書き込みに失敗: $e")
                    Log.e("Unity", "音声データの書き込みに失敗: $e")
                    unbindService(bgAudioConnection)
                    this.bgAudioService = null
                    clearCallback()
                }
            }
        }
    }

    //Keyboard Obeserver Feature
    private var keyboardObserver: KeyboardObserver? = null
    /**
     * Returns null before startKeyboardFeature, after releaseKeyboardFeature, or when the flag was
     * off at start.
     */
    fun getKeyboardObserver(): KeyboardObserver? {
        return keyboardObserver
    }

    fun startKeyboardFeature() {
        if (!feature_newkeyboard_enabled) {
            return
        }
        // Each call builds a new observer for this activity and starts it at once.
        keyboardObserver = KeyboardObserver(this)
        keyboardObserver!!.start()
    }

    fun releaseKeyboardFeature() {
        if (!feature_newkeyboard_enabled) {
            return
        }
        keyboardObserver?.release()
        keyboardObserver = null
    }

    // キーボード表示中、表示領域外のタッチはキーボードオブザーバーに渡す
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!feature_newkeyboard_enabled) {
            return super.dispatchTouchEvent(ev)
        }
        // The observer reports visibility as an Int, and only the value 1 counts as shown here.
        if (keyboardObserver != null && keyboardObserver!!.isKeyboardVisible() == 1) {
            val displayArea: Rect = Rect();
            // The rect is filled in screen coordinates, which is why the raw event coordinates are
            // compared with it below.
            keyboardObserver?.getContentRectOnScreen(displayArea)
            val rawX = ev.rawX
            val rawY = ev.rawY
            var action : Int = ev.actionMasked
            Log.d("Debug", "Dispatch touch event to keyboard observer: {action=$action, rawX=$rawX, rawY=$rawY}")

            // The coordinates are cut to Int before the test: rawX 120.9 is checked as 120.
            if (displayArea.contains(rawX.toInt(), rawY.toInt())) {
                // 親クラスのメソッドを実行
                return super.dispatchTouchEvent(ev)
            }

            // Masked actions are mapped to TouchEventType: 0 for down, 1 for up, 2 for move, 3 for
            // cancel and -1 for anything else. Pointer down and pointer up share the codes of the
            // primary down and up.
            when (action) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    action = TouchEventType.DOWN
                }
                MotionEvent.ACTION_MOVE -> {
                    action = TouchEventType.MOVE
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_POINTER_UP -> {
                    action = TouchEventType.UP
                }
                MotionEvent.ACTION_CANCEL -> {
                    action = TouchEventType.CANCEL
                }
                else -> { action = TouchEventType.UNKNOWN }
            }
            // actionIndex is clamped to a valid pointer index. With pointerCount 1 the range is
            // 0..0, so any index becomes 0.
            val actionIndex: Int = ev.actionIndex.coerceIn(0, ev.pointerCount - 1)
            // If the pointer id cannot be read, -1 is passed instead of the exception escaping.
            val pointerId: Int = runCatching {ev.getPointerId(actionIndex)}.getOrDefault(-1)

            keyboardObserver?.onReceiveTouchEvent(pointerId, action, rawX, rawY)

            // A down, up or cancel also goes through normal dispatch, so each touch there ends.
            // Moves and other touches outside the rect are consumed and reach only the observer.
            if (action == TouchEventType.DOWN || action == TouchEventType.UP || action == TouchEventType.CANCEL) {
                super.dispatchTouchEvent(ev)
            }

            // Returning true marks the outside touch as handled, whether or not it also went
            // through normal dispatch.
            return true
        }

        // 親クラスのメソッドを実行
        return super.dispatchTouchEvent(ev)
    }
}
