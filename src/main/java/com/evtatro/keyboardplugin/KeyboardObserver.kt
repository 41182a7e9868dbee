/*
 * Drives a LiveKeyboardDialog that hosts text input and reports each stage to one static
 * IUnityCallback. showKeyboard sends WILL_OPEN, then builds and shows the dialog on the UI thread.
 * The dialog's show listener sends SHOW and attaches a layout watcher, and its dismiss listener
 * detaches that watcher, copies the done and cancelled outcome, and sends HIDE. The watcher
 * measures the input-method height and calls hideKeyboard once that height drops to zero. Callers
 * poll isDone and isCancelled, which clear their flag on read.
 */
package com.evtatro.keyboardplugin

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardObserver(private val activity: Activity) : LiveKeyboardDialog.Callbacks {

    companion object {
        /**
         * Height in pixels that the measured inset must exceed before the watcher first treats the
         * keyboard as open.
         */
        const val SOFTWARE_KEYBOARD_OPENING_THRESHOLD = 200
        /**
         * Shared by every instance, so all messages go to the callback registered last, and they
         * are silently dropped while it is null.
         */
        private var unityCallback: IUnityCallback? = null
        const val DEFAULT_MAX_LENGTH: Int = 4096

        @JvmStatic
        fun registerCallback(callback: IUnityCallback) {
            unityCallback = callback
        }

        @JvmStatic
        fun clearCallback() {
            unityCallback = null
        }
    }

    private val _decorView: View = activity.window.decorView
    private var _cachedText: String = ""
    private var _liveKeyboardDialog: LiveKeyboardDialog? = null
    private var _isKeyboardVisible = false
    private var _isInitialized = false
    private var _isCanceled = false
    private var _isDone = false
    private var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * _opening stays set until the show listener runs and _closing until a listener clears it, so
     * repeated show or hide requests during a transition do nothing.
     */
    private var _opening = false
    private var _closing = false
    private var maxTextLength = DEFAULT_MAX_LENGTH
    fun start() {
    }

    fun showKeyboard() {
        if (_opening || _isKeyboardVisible) return
        _isCanceled = false
        _isDone = false
        _opening = true
        unityCallback?.onReceiveMessage(KeyboardEventType.WILL_OPEN, "")
        // WILL_OPEN is sent on the calling thread, before the dialog is built and shown on the UI
        // thread.
        activity.runOnUiThread {
            val dialog = LiveKeyboardDialog(activity,maxTextLength,  this@KeyboardObserver, unityCallback)
            dialog.setOnShowListener {
                unityCallback?.onReceiveMessage(KeyboardEventType.SHOW, "")
                setupGlobalLayoutImeWatcher(dialog)
                _isKeyboardVisible = true
                _opening = false
                _closing = false
            }
            dialog.setOnDismissListener {
                releaseGlobalLayoutImeWatcher(dialog)
                _isInitialized = false
                _isKeyboardVisible = false
                // The outcome is copied out of the dialog here so it is still readable after the
                // reference is cleared below.
                _isCanceled = dialog.IsCancelled()
                _isDone = dialog.IsDone()
                _isKeyboardVisible = false
                _closing = false
                unityCallback?.onReceiveMessage(KeyboardEventType.HIDE, "")
                _liveKeyboardDialog = null
            }
            dialog.show()
            _liveKeyboardDialog = dialog
        }
    }

    fun release() {
        _liveKeyboardDialog?.dismiss()
        _liveKeyboardDialog = null
    }


    fun getKeyboardRect(): IntArray {
        val keyboardHeight = getKeyboardHeightByMeasurement()
        // Both the second and fourth slots carry keyboard height plus the dialog's root height.
        // For example, 800 + 120 gives {0, 920, width, 920}. With no dialog, only the keyboard
        // height is used.
        val inputBarHeight = _liveKeyboardDialog?.rootHeight() ?: 0
        return intArrayOf(0, keyboardHeight + inputBarHeight, _decorView.width, keyboardHeight + inputBarHeight)
    }

    fun getKeyboardRectWithoutInputBar(): IntArray {
        val keyboardHeight = getKeyboardHeightByMeasurement()
        return intArrayOf(0, keyboardHeight, _decorView.width, keyboardHeight)
    }

    fun getKeyboardHeightByMeasurement(): Int {
        val r = Rect()
        _decorView.getWindowVisibleDisplayFrame(r)
        // The strip below the visible frame counts as keyboard. For example, a root height of 2400
        // with a visible bottom of 1600 gives 800.
        return _decorView.rootView.height - r.bottom
    }

    private fun releaseGlobalLayoutImeWatcher(dialog: LiveKeyboardDialog?) {
        val decor = dialog?.window?.decorView
        if (decor != null && onGlobalLayoutListener != null) {
            decor.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            onGlobalLayoutListener = null
        }
    }

    private fun setupGlobalLayoutImeWatcher(dialog: LiveKeyboardDialog?) {
        // The watcher listens on the dialog's own decor view, not the activity's, but it measures
        // the height through the activity decor.
        val decor = dialog?.window?.decorView ?: return
        onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            decor.getWindowVisibleDisplayFrame(r)
            val screenHeight = decor.rootView.height
            val keyboardHeight = getKeyboardHeightByMeasurement()
            val imeRectInWindow = Rect(
                0, screenHeight - keyboardHeight,
                decor.rootView.width, screenHeight
            )
            // Before the first opening is seen, heights at or below the threshold are ignored, so
            // a zero height then cannot close the dialog.
            if (!_isInitialized) {
                if (keyboardHeight > SOFTWARE_KEYBOARD_OPENING_THRESHOLD) {
                    _isInitialized = true
                    _isKeyboardVisible = true
                    onImeAreaChanged(imeRectInWindow)
                    onImeVisible(true)
                }
            } else {
                onImeAreaChanged(imeRectInWindow)
                onImeVisible(keyboardHeight > 0)

                // Once initialized, a height of 0 while marked visible means the keyboard has
                // gone, so the dialog is closed as well.
                if (keyboardHeight == 0 && _isKeyboardVisible) {
                    hideKeyboard()
                }
            }
        }
        // The listener is kept in a field so releaseGlobalLayoutImeWatcher can remove that same
        // instance.
        decor.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener!!)
    }

    fun setText(text: String) {
        activity.runOnUiThread {
            _liveKeyboardDialog?.setEditText(text,"",maxTextLength)
            // The cache is updated even when no dialog exists, so getText still returns this
            // value.
            _cachedText = text
        }
    }

    fun getText(): String {
        _liveKeyboardDialog?.let {
            // A live dialog's text refreshes the cache. Otherwise the last value set or read is
            // returned.
            _cachedText = it.text
        }
        return _cachedText
    }

    fun requestClearText() {
        activity.runOnUiThread {
            _liveKeyboardDialog?.setEditText("","",maxTextLength)
            _cachedText = ""
            unityCallback?.onReceiveMessage(KeyboardEventType.TEXT, "")
        }
    }

    fun isEditMenuVisible(): Int =
        if (_liveKeyboardDialog != null && _liveKeyboardDialog!!.IsEditMenuVisible()) 1 else 0

    fun isKeyboardVisible(): Int = if (_isKeyboardVisible) 1 else 0

    fun hideKeyboard() {
        // Ignored while the dialog is still opening. _liveKeyboardDialog is cleared at once, while
        // HIDE comes only from the dismiss listener.
        if (_opening || _closing) return
        _closing = true
        unityCallback?.onReceiveMessage(KeyboardEventType.WILL_CLOSE, "")
        activity.runOnUiThread {
            _liveKeyboardDialog?.Cancel()
            _liveKeyboardDialog = null
        }
    }

    fun setMaxLength(maxlen:Int){
        // The stored length applies to the next dialog, and an open dialog is updated directly.
        maxTextLength = maxlen
        if (_liveKeyboardDialog != null) {
            _liveKeyboardDialog?.SetMaxLength(maxlen)
        }
    }

    // region LiveKeyboardDialog.Callbacks
    override fun onSelectionChanged(selStart: Int, selLen: Int) { /* optional */ }
    override fun onCommit(text: String, cancelled: Boolean) { /* optional */ }
    override fun onTextChangedNow(text: String) { /* optional */ }
    override fun onImeVisible(visible: Boolean) { /* optional */ }
    override fun onImeAreaChanged(areaInWindow: Rect) { /* optional */ }
    // endregion

    // Reports 1 once per completed edit, then resets the flag
    fun isDone(): Int {
        if (_isDone) {
            _isDone = false
            return 1
        }
        return 0
    }

    /**
     * Reads the flag without clearing it, unlike isDone.
     */
    fun debugIsDone(): Int {
        return if (_isDone) 1 else 0
    }

    // Reports 1 once per cancelled edit, then resets the flag
    fun isCancelled(): Int {
        if (_isCanceled) {
            _isCanceled = false
            return 1
        }
        return 0
    }
    /**
     * Reads the flag without clearing it, unlike isCancelled.
     */
    fun debugIsCancelled(): Int {
        return if (_isCanceled) 1 else 0
    }
    /**
     * When no dialog exists, out is left unchanged.
     */
    fun getContentRectOnScreen(out: Rect) {
        if (_liveKeyboardDialog != null) {
            _liveKeyboardDialog?.getContentRectOnScreen(out)
        }
    }

    fun onReceiveTouchEvent(id: Int, type: Int, x: Float, y: Float) {
        // Passes the touch through unchanged. It is dropped when no callback is registered.
        unityCallback?.onReceiveTouchEvent(id, type, x, y)
    }
}
