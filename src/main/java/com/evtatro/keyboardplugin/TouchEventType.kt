/*
 * Integer codes for touch phases, with -1 as UNKNOWN.
 */
package com.evtatro.keyboardplugin

object TouchEventType {
    const val UNKNOWN = -1
    const val DOWN = 0
    const val UP = 1
    const val MOVE = 2
    const val CANCEL = 3
}
