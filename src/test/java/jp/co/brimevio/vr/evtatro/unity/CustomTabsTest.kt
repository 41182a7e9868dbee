/*
 * Checks the custom tab flow the game starts: CustomTabsActivity opens a URL in the
 * ChromeCustomTabs browser and reports how it ended to the game's Web.OnClose. open() takes the
 * launcher's place, since Robolectric only records started activities. Only a finished page, then
 * a return, then a destroy counts as Close; every other ending sends a specific error and then
 * ErrorClose.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.device.ChromeCustomTabs

@RunWith(RobolectricTestRunner::class)
class CustomTabsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val game = launchMain()

    private fun open(): ActivityController<CustomTabsActivity> {
        StartCustomTabsActivity(game, "https://example.com/event", "Web", "OnClose")
        return Robolectric.buildActivity(CustomTabsActivity::class.java, shadowOf(game).nextStartedActivity).setup().also { idle() }
    }

    @Test
    fun opensThePageInChromeAndClosesAfterReturn() {
        val chrome = ChromeCustomTabs.install(app)
        val tab = open()
        val launched = shadowOf(tab.get()).nextStartedActivity
        // The page is opened with a VIEW Intent for the URL, aimed at the browser's package.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://example.com/event", ChromeCustomTabs.PACKAGE), listOf(launched.action, launched.dataString, launched.`package`))
        chrome.finishNavigation(); idle()
        tab.pause().stop().restart(); idle()
        // After the return nothing further is launched.
        assertNull(shadowOf(tab.get()).nextStartedActivity)
        tab.pause().stop().destroy()
        assertEquals(listOf("Web.OnClose(Close)"), sentToUnity())
        // No service connection remains bound once the tab is destroyed.
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }

    @Test
    fun withoutChromeItFailsAtOnce() {
        open()
        // With no browser service both messages are already sent during setup.
        assertEquals(listOf("Web.OnClose(Error_PackageName)", "Web.OnClose(ErrorClose)"), sentToUnity())
    }

    @Test
    fun aReturnWithoutAFinishedPageIsAnError() {
        ChromeCustomTabs.install(app)
        open().pause().stop().restart()
        assertEquals(listOf("Web.OnClose(Error_BrowserNotOpen)", "Web.OnClose(ErrorClose)"), sentToUnity())
    }

    @Test
    fun anyOtherEndIsAnError() {
        ChromeCustomTabs.install(app)
        open().pause().stop().destroy()
        assertEquals(listOf("Web.OnClose(Error_ActivityCloseError)", "Web.OnClose(ErrorClose)"), sentToUnity())
    }
}
