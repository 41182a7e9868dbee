package stubs.device

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for Chrome's custom tabs service: it accepts sessions and can report a finished
 * navigation through the last one. [install] registers it as package com.android.chrome with the
 * package manager and for binding, as an installed Chrome would be.
 */
class ChromeCustomTabs : CustomTabsService() {
    /**
     * Holds only the latest session, replacing any earlier one; Chrome serves every session it has
     * accepted.
     */
    var session: CustomTabsSessionToken? = null

    /**
     * Navigation events come only from this call, with null extras; Chrome reports them as pages
     * load. Before any newSession call this does nothing.
     */
    fun finishNavigation() {
        session?.callback?.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null)
    }

    override fun newSession(sessionToken: CustomTabsSessionToken): Boolean {
        session = sessionToken
        return true
    }

    override fun warmup(flags: Long) = true
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = true
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

    companion object {
        const val PACKAGE = "com.android.chrome"

        fun install(app: Application): ChromeCustomTabs {
            val component = ComponentName(PACKAGE, ChromeCustomTabs::class.java.name)
            val packages = shadowOf(app.packageManager)
            packages.addServiceIfNotPresent(component)
            packages.addIntentFilterForService(component, IntentFilter(ACTION_CUSTOM_TABS_CONNECTION))
            val chrome = Robolectric.buildService(ChromeCustomTabs::class.java).create().get()
            val bindIntent = Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, chrome.onBind(bindIntent))
            return chrome
        }
    }
}
