/*
 * Integer message codes passed to IUnityCallback.onReceiveMessage for keyboard lifecycle stages,
 * submit or cancel, and text changes.
 */
package com.evtatro.keyboardplugin

object KeyboardEventType{
    const val SHOW = 1
    const val HIDE = 2

    const val TOOLBAR_SHOW = 3
    const val TOOLBAR_HIDE = 4

    const val EDIT_BEGIN = 5
    const val EDIT_END = 6

    const val SUBMIT = 7
    const val CANCEL = 8

    const val TEXT = 9

    const val WILL_OPEN = 10
    const val WILL_CLOSE = 11
}
