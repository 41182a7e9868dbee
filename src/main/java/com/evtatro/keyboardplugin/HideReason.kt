/*
 * Integer codes naming why the keyboard was hidden: none or submit.
 */
package com.evtatro.keyboardplugin

object HideReason{
    const val NONE = 0
    const val SUBMIT = 1
}
