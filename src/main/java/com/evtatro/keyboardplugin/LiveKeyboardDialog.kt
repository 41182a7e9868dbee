/*
 * Shows a full-width dialog pinned to the bottom of the screen, with one multi-line text field and
 * a confirm button that has an icon laid over it, and reports every edit to the Callbacks listener
 * and the optional unityCallback. Edits pass through the TextWatcher methods, which forward text,
 * selection and edit begin/end events and keep _cachedText current. The confirm button, IME
 * Done/Go/Enter, IME back, Cancel() and the back key all lead to requestSafeClose, which closes
 * once and commits _cachedText. IsDone and IsCancelled are read-once flags for a caller that
 * polls.
 */
package com.evtatro.keyboardplugin

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.ActionMode
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.graphics.toColorInt

@SuppressLint("SetTextI18n", "ClickableViewAccessibility")
class LiveKeyboardDialog(
    ctx: Context,
    private var maxLength: Int,
    private val callbacks: Callbacks,
    private val unityCallback: IUnityCallback?,
) : Dialog(ctx), OnClickListener, TextWatcher {
    /**
     * True after a submit; cleared by reading IsDone() or by a later cancel inside
     * requestSafeClose.
     */
    private var _isDone: Boolean = false
    private var _hideReason: Int = HideReason.NONE
    /**
     * Last text seen by afterTextChanged or setEditText; it is what every close commits and what
     * `text` returns.
     */
    private var _cachedText: String = ""
    private var _isCancelled: Boolean = false

    /**
     * Set by the first close request and reset only after dismiss, so close requests made between
     * those points are dropped.
     */
    @Volatile
    private var _closing: Boolean = false

    /**
     * Handler on the main looper, so both close steps run on the UI thread in the order they were
     * posted.
     */
    private val _mainHandler = Handler(context.mainLooper)

    /** 확인 버튼 그라데이션 모서리 반경(dp) */
    private val _cornerRadius = 24f
    /**
     * Fed every touch on the edit text by its touch listener; created in createContent.
     */
    private var _gestureDetector: GestureDetector? = null
    /**
     * True while the edit toolbar is treated as shown; the code that sets it also disables the OK
     * button.
     */
    private var _isEditMenuVisible = false


    /**
     * onCommit gets the final text once per close; onTextChangedNow and onSelectionChanged run
     * after every edit.
     */
    interface Callbacks {
        fun onCommit(text: String, cancelled: Boolean)
        fun onTextChangedNow(text: String)
        fun onSelectionChanged(selStart: Int, selLen: Int)
        fun onImeVisible(visible: Boolean)
        fun onImeAreaChanged(areaInWindow: Rect)
    }

    /**
     * requestWindowFeature must run before setContentView, because Android rejects window features
     * once content is added.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.run {
            // 스크림 제거 + 하단 정렬 + 전폭
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = attributes
            lp.gravity = Gravity.BOTTOM
            lp.x = 0;
            lp.y = 0
            attributes = lp
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // ADJUST_NOTHING stops the window from being resized or panned for the keyboard;
            // STATE_VISIBLE asks for the keyboard when the window gains focus.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            )

            // Touches outside the dialog reach the windows behind it, and
            // setCanceledOnTouchOutside(false) keeps those touches from closing the dialog.
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

            setCanceledOnTouchOutside(false)

            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            decorView.setPadding(0, 0, 0, 0)
        }
        setContentView(createContent())
        _editText.requestFocus()
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(11) = 30.25, which becomes 30.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    /**
     * Two nested posts: the first drops focus and hides the keyboard, the second reports and
     * dismisses, so listeners hear the result one main-loop turn after the hide request.
     * Exceptions are swallowed at each step so dismiss and the _closing reset still run.
     */
    private fun requestSafeClose(commitText: String, cancelled: Boolean) {
        if (_closing) return
        _closing = true

        // ① 포커스/키보드 정리 먼저
        _mainHandler.post {
            try {
                _editText.clearFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(_editText.windowToken, 0)
            } catch (_: Throwable) {
            }
            // 레이아웃/입력 파이프라인 1프레임 유예

            _mainHandler.post {
                try {
                    // The flags are set here too because onBackPressed enters this method without
                    // going through reportCommitAndClose.
                    callbacks.onCommit(commitText, cancelled)
                    // Unity로 전달
                    if (cancelled) {
                        _isDone = false
                        _isCancelled = true
                        unityCallback?.onReceiveMessage(KeyboardEventType.CANCEL, "")
                    } else {
                        _isDone = true
                        _isCancelled = false
                        unityCallback?.onReceiveMessage(KeyboardEventType.SUBMIT, commitText)
                    }
                } catch (_: Throwable) {
                }

                try {
                    dismiss()
                } catch (_: Throwable) {
                }

                // Lets a later close of this same instance go through once it is shown again.
                _closing = false
            }
        }
    }

    /**
     * Called once from init; it assigns the lateinit views every other method uses, so no other
     * member may touch them before init finishes.
     */
    private fun createContent(): View {
        _root = RelativeLayout(context).apply {
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
            layoutParams = ViewGroup.LayoutParams(-1, -2)
            setPadding(dp(11), dp(8), dp(11), dp(8))
            setBackgroundColor(Color.WHITE)
            id = generateCompatId()
        }

        // A first long press marks the toolbar shown, disables OK and sends TOOLBAR_SHOW. A later
        // long press only re-enables OK. A single tap clears the flag and re-enables OK without
        // sending TOOLBAR_HIDE.
        val _longpressListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                if (!_isEditMenuVisible) {
                    _isEditMenuVisible = true
                    _okButton.isEnabled = false
                    unityCallback?.onReceiveMessage(KeyboardEventType.TOOLBAR_SHOW, "")
                } else {
                    _okButton.isEnabled = true
                }
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (_isEditMenuVisible) {
                    _isEditMenuVisible = false;
                    _okButton.isEnabled = true;
                }
                return super.onSingleTapUp(e)
            }
        }
        _gestureDetector = GestureDetector(context, _longpressListener)

        // The IME-back hook takes the same cancel path as Cancel().
        _editText = BackAwareEditText3(context, onImeBack = { reportCommitAndClose(true) }).apply {
            id = generateCompatId()
            setBackgroundColor(Color.WHITE)

            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_ACTION_DONE
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))

            // Creating the selection toolbar disables OK and sends TOOLBAR_SHOW. An item click or
            // the toolbar's destruction re-enables OK and sends TOOLBAR_HIDE.
            customSelectionActionModeCallback = object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    _isEditMenuVisible = true;
                    _okButton.isEnabled = false;
                    unityCallback?.onReceiveMessage(KeyboardEventType.TOOLBAR_SHOW, "")
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    return false
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    _isEditMenuVisible = false;
                    _okButton.isEnabled = true;
                    unityCallback?.onReceiveMessage(KeyboardEventType.TOOLBAR_HIDE, "")
                    // Returning false lets the standard handling of the item continue, such as
                    // copy or paste.
                    return false
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    _isEditMenuVisible = false;
                    _okButton.isEnabled = true;
                    unityCallback?.onReceiveMessage(KeyboardEventType.TOOLBAR_HIDE, "")
                }
            }

            // Returns false so the EditText still handles the touch for cursor and selection after
            // the detector sees it.
            setOnTouchListener { _, event ->
                _gestureDetector?.onTouchEvent(event); false
            }
        }

        _okButton = Button(context).apply {
            id = generateCompatId()
            setOnClickListener(this@LiveKeyboardDialog)
        }

        _overlay = ImageView(context).apply {
            setImageResource(R.drawable.ic_send_commnet)
            layoutParams = FrameLayout.LayoutParams(dp(16), dp(16)).apply { gravity = Gravity.CENTER }
            // Not clickable, so taps on the icon reach the button underneath.
            isClickable = false
            isFocusable = false
        }

        fun grad(c1: Int, c2: Int): GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(c1, c2)).apply {
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _cornerRadius, context.resources.displayMetrics)
        }
        // Scales the red, green and blue values by f and keeps alpha: red 40 becomes 34 and green
        // 93 becomes 79.
        fun darken(c: Int, f: Float = 0.85f): Int {
            val a = Color.alpha(c); val r = (Color.red(c)*f).toInt(); val g = (Color.green(c)*f).toInt(); val b = (Color.blue(c)*f).toInt()
            return Color.argb(a, r, g, b)
        }

        val startColor = "#0688F7".toColorInt()
        val endColor   = "#05C1FF".toColorInt()
        val pressStart = "#285DA8".toColorInt()
        val pressEnd   = "#0487B3".toColorInt()

        val enabledGrad  = grad(startColor, endColor)
        val pressedGrad  = grad(darken(pressStart), darken(pressEnd))
        // Alpha 77 of 255, about 30% opacity.
        val disabledGrad = grad(darken(pressStart), darken(pressEnd)).apply { alpha = 77 }

        // StateListDrawable uses the first state that matches, in the order added. The empty state
        // set matches anything, so it must come last as the fallback.
        _okButton.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressedGrad)
            addState(intArrayOf(-android.R.attr.state_enabled), disabledGrad)
            addState(intArrayOf(), enabledGrad)
        }

        // Removes the platform's pressed elevation and shadow so the button stays flat under the
        // icon.
        _okButton.stateListAnimator = null
        _okButton.elevation = 0f
        _okButton.translationZ = 0f

        // 아이콘(16dp)과 버튼을 FrameLayout 안에 겹침
        val container = FrameLayout(context).apply {
            id = generateCompatId()
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            addView(_overlay); addView(_okButton)
        }
        // 아이콘을 버튼 위로
        _overlay.z = 100f

        // The 68x32 dp button container sits at the end edge, and the edit text fills the space
        // left of it.
        val containerLp = RelativeLayout.LayoutParams(dp(68), dp(32)).apply {
            addRule(RelativeLayout.ALIGN_PARENT_END);
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
        val editLp = RelativeLayout.LayoutParams(-1, -2).apply {
            addRule(RelativeLayout.LEFT_OF, container.id); addRule(RelativeLayout.CENTER_VERTICAL); marginEnd = dp(11)
        }
        _root.addView(container, containerLp)
        _root.addView(_editText, editLp)

        _editText.addTextChangedListener(this)

        // 완료/엔터 액션
        _editText.setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                // Done and Go submit. Other actions submit only on an Enter key-down, so the
                // matching key-up is ignored.
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_GO -> {
                    reportCommitAndClose(false); true
                }

                else -> {
                    if (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                        reportCommitAndClose(false); true
                    } else false
                }
            }
        }

        return _root
    }

    /**
     * Read-and-clear: returns true once after a submit and false on the next call.
     */
    fun IsDone(): Boolean {
        val res = _isDone
        _isDone = false
        return res
    }

    fun IsCancelled(): Boolean {
        val res = _isCancelled
        _isCancelled = false
        return res
    }

    /**
     * Sends, in order: the text, the selection, EDIT_END, then the cached TEXT. A selectionStart
     * of -1 (no selection) skips the selection report.
     */
    override fun afterTextChanged(s: Editable) {
        // Unity로 실시간 전달
        callbacks.onTextChangedNow(s.toString())
        val selStart = _editText.selectionStart
        // Clamps a selection whose end is before its start: start 5 and end 2 give a length of 0.
        val selLen = (_editText.selectionEnd - selStart).coerceAtLeast(0)
        if (selStart >= 0) callbacks.onSelectionChanged(selStart, selLen)

        unityCallback?.onReceiveMessage(KeyboardEventType.EDIT_END, "")

        _cachedText = s.toString()
        // `onTextChanged` also sends TEXT, so every edit sends it twice, once per watcher stage.
        unityCallback?.onReceiveMessage(KeyboardEventType.TEXT, _cachedText)

        _isEditMenuVisible = false;
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        unityCallback?.onReceiveMessage(KeyboardEventType.EDIT_BEGIN, "")
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Any text change re-enables OK, even while the toolbar is shown.
        _okButton.isEnabled = true
        unityCallback?.onReceiveMessage(KeyboardEventType.TEXT, s.toString())
    }

    override fun onClick(v: View?) {
        reportCommitAndClose(false)
    }

    /**
     * Goes straight to requestSafeClose as a cancel; the done/cancelled flags are set there, in
     * the second posted step.
     */
    override fun onBackPressed() {
        requestSafeClose(_cachedText, true)
    }

    fun Cancel() {
        reportCommitAndClose(true)
    }


    /**
     * A positive limit installs a single LengthFilter; zero or below removes all filters. The new
     * filter applies only to later edits.
     */
    fun SetMaxLength(maxlen: Int) {
        maxLength = maxlen
        _editText.filters = if (maxLength > 0) {
            arrayOf<InputFilter.LengthFilter>(InputFilter.LengthFilter(maxLength))
        } else {
            emptyArray()
        }
    }

    /**
     * Sets the flags right away, so a poller sees them before the posted report runs.
     */
    private fun reportCommitAndClose(cancelled: Boolean) {
        if (!cancelled) {
            _hideReason = HideReason.SUBMIT
            _isDone = true
        } else {
            _hideReason = HideReason.NONE
            _isCancelled = true
        }
        requestSafeClose(_cachedText, cancelled)
    }

    private lateinit var _root: RelativeLayout
    private lateinit var _editText: EditText
    private lateinit var _okButton: Button
    private lateinit var _overlay: ImageView


    /** 외부에서 초기 텍스트/힌트 설정용 */
    fun setEditText(text: String, hint: String, maxLen: Int) {
        // `setText` fires the watcher, so EDIT_BEGIN, TEXT, EDIT_END, TEXT go out and the current
        // filters still apply to this text: the cursor and the cache take the text as the field
        // holds it.
        _editText.setText(text)
        // Puts the cursor at the end of the text the field actually holds.
        _editText.setSelection(_editText.text.length)
        _editText.hint = hint
        _cachedText = _editText.text.toString();

        // The new limit is installed after the text is set, so it does not cut that text: a
        // 10-character text with maxLen 5 stays 10 characters.
        _editText.filters = if (maxLen > 0) {
            arrayOf<InputFilter.LengthFilter>(InputFilter.LengthFilter(maxLen))
        } else {
            emptyArray()
        }
    }

    val text: String get() = _cachedText

    /**
     * Sets the full-width, wrap-height layout and zero decor padding again each time the dialog
     * starts.
     */
    override fun onStart() {
        super.onStart()
        window?.run {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            decorView.setPadding(0, 0, 0, 0)
        }
    }

    fun IsEditMenuVisible(): Boolean {
        return _isEditMenuVisible;
    }

    /**
     * Returns 0 until the root has been laid out.
     */
    fun rootHeight() = _root.height
    /**
     * Fills out with the visible part of the root, in screen coordinates.
     */
    fun getContentRectOnScreen(out: Rect) {
        _root.getGlobalVisibleRect(out)
    }

}

/**
 * Ignores the receiver and returns a new unique view id.
 */
private fun View.generateCompatId(): Int = View.generateViewId()
