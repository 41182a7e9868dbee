/*
 * Checks the keyboard input bar the game opens over the main activity: its open, submit, cancel
 * and hide messages, the text limit, the reported keyboard rect, and which touches are forwarded
 * to the game. The test class is itself the IUnityCallback, registered before the activity
 * launches; it records each message with its type and the masked action of each forwarded touch.
 * show() calls showKeyboard and then runs the main looper, since the bar's dialog appears only
 * once that posted work runs.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.evtatro.keyboardplugin.IUnityCallback
import com.evtatro.keyboardplugin.KeyboardEventType.CANCEL
import com.evtatro.keyboardplugin.KeyboardEventType.HIDE
import com.evtatro.keyboardplugin.KeyboardEventType.SHOW
import com.evtatro.keyboardplugin.KeyboardEventType.SUBMIT
import com.evtatro.keyboardplugin.KeyboardEventType.WILL_OPEN
import com.evtatro.keyboardplugin.KeyboardObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class KeyboardTest : IUnityCallback {
    private val messages = mutableListOf<Pair<Int, String>>()
    /**
     * Only the action of each forwarded touch is kept, not its position.
     */
    private val touches = mutableListOf<Int>()
    private lateinit var activity: EvtatroUnityPlayerActivity
    private lateinit var keyboard: KeyboardObserver

    override fun onReceiveMessage(type: Int, message: String) { messages += type to message }
    override fun onReceiveTouchEvent(id: Int, type: Int, x: Float, y: Float) { touches += type }

    private fun count(type: Int) = messages.count { it.first == type }
    private inline fun <reified T : View> bar(): T = barViews().filterIsInstance<T>().first()
    private fun show() { keyboard.showKeyboard(); idle() }

    @Before
    fun start() {
        KeyboardObserver.registerCallback(this)
        activity = launchMain()
        activity.startKeyboardFeature()
        keyboard = activity.getKeyboardObserver()!!
    }

    @Test
    fun typingAndOkSubmitsTheTextOnce() {
        show()
        assertEquals(listOf(WILL_OPEN, SHOW), messages.map { it.first })
        bar<EditText>().append("hello")
        assertEquals("hello", keyboard.getText())
        bar<Button>().performClick()
        // OK and the editor's DONE action both submit, yet only one SUBMIT and one HIDE follow, so
        // the second has no effect.
        bar<EditText>().onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(listOf(SUBMIT to "hello"), messages.filter { it.first == SUBMIT })
        assertEquals(1, count(HIDE))
        // isDone gives 1 once and then 0, so reading clears the flag; the text stays in the bar
        // after the submit.
        assertEquals(listOf(1, 0, 0), listOf(keyboard.isDone(), keyboard.isDone(), keyboard.isCancelled()))
        assertEquals("hello", keyboard.getText())
    }

    @Test
    fun hideAndBackCancelOnce() {
        show()
        keyboard.hideKeyboard(); idle()
        // hideKeyboard counts as a cancel, not as done, and this flag also clears when read.
        assertEquals(listOf(1, 0, 0), listOf(keyboard.isCancelled(), keyboard.isCancelled(), keyboard.isDone()))
        show()
        // Back reaches the bar twice, before the IME and on the dialog; together they make one
        // cancel, two in all with the earlier hide.
        bar<EditText>().onKeyPreIme(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        assertEquals(listOf(2, 0, 2), listOf(count(CANCEL), count(SUBMIT), count(HIDE)))
        assertEquals(1, keyboard.isCancelled())
    }

    @Test
    fun aSecondShowWhileOpeningIsIgnored() {
        keyboard.showKeyboard()
        // Both calls come before the looper runs, so the second arrives while the first is still
        // opening.
        keyboard.showKeyboard()
        idle()
        assertEquals(listOf(1, 1), listOf(count(WILL_OPEN), count(SHOW)))
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun maxLengthCutsInputAndZeroLifts() {
        keyboard.setMaxLength(3)
        show()
        bar<EditText>().append("abcdef")
        assertEquals("abc", keyboard.getText())
        // A limit of 0 lifts the cut, even while the bar is open.
        keyboard.setMaxLength(0)
        bar<EditText>().append("def")
        assertEquals("abcdef", keyboard.getText())
    }

    @Test
    fun setTextLongerThanTheLimitIsCut() {
        keyboard.setMaxLength(3)
        show()
        // setText is cut by the limit just as typing is.
        keyboard.setText("abcdef")
        assertEquals("abc", keyboard.getText())
    }

    @Test
    fun keyboardRectAddsTheBarHeight() {
        show()
        // Index 1 of the two arrays differs by the bar's height.
        val bar = keyboard.getKeyboardRect()[1] - keyboard.getKeyboardRectWithoutInputBar()[1]
        assertTrue(bar > 0)
        // barViews()[1] is the first child of the dialog's decor view, one level inside the
        // outermost view.
        assertEquals(bar, barViews()[1].height)
    }

    @Test
    fun touchesOutsideTheBarGoToUnity() {
        val normal = mutableListOf<Int>()
        // Records what the normal dispatch path still receives; returning false leaves the event
        // unconsumed.
        activity.window.decorView.setOnTouchListener { _, e -> normal += e.actionMasked; false }
        show()
        val bar = Rect().also { keyboard.getContentRectOnScreen(it) }
        fun touch(action: Int, y: Float) = activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, y, 0))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL))
            // Each touch 50 px below the bar is consumed, whatever its action.
            assertTrue(touch(action, bar.bottom + 50f))
        // The game receives all four, as masked actions 0 to 3.
        assertEquals(listOf(0, 1, 2, 3), touches)
        // The normal path still receives DOWN, UP and CANCEL, but not MOVE.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL), normal)
        touch(MotionEvent.ACTION_DOWN, bar.exactCenterY())
        // A touch at the bar's centre is not forwarded, so the count stays at 4.
        assertEquals(4, touches.size)
    }

    @Test
    fun nothingIsForwardedWithTheFlagOff() {
        show()
        // The flag is static; the finally turns it back on for later tests even if dispatch
        // throws.
        EvtatroUnityPlayerActivity.setNewAndroidKeyboardFlag(false)
        try {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 400f, 0))
        } finally {
            EvtatroUnityPlayerActivity.setNewAndroidKeyboardFlag(true)
        }
        assertEquals(emptyList<Int>(), touches)
    }
}
