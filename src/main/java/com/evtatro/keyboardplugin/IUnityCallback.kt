/*
 * Receiver for keyboard messages tagged with integer type codes, and for forwarded touch events.
 */
package com.evtatro.keyboardplugin

interface IUnityCallback {
    fun onReceiveMessage(type: Int, message: String)
    fun onReceiveTouchEvent(id: Int, type: Int, x: Float, y: Float)
}
