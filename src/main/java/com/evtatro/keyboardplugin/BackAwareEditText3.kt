/*
 * An EditText that reports the Back key to the caller-supplied onImeBack callback before the input
 * method handles it.
 */
package com.evtatro.keyboardplugin

import android.content.Context
import android.view.KeyEvent
import android.widget.EditText

class BackAwareEditText3(ctx: Context, private val onImeBack: () -> Unit) : EditText(ctx) {
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the release of Back is consumed, while key-down and other keys fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onImeBack.invoke()  // 捕获返回键
            return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
