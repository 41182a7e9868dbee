/*
 * Opens a URL in a Chrome Custom Tab for Unity and reports the outcome through UnitySendMessage.
 * onCreate reads the URL and the callback target from the intent. onStart binds to Chrome's Custom
 * Tabs service and, once connected, launches the URL in a session whose callback notes a finished
 * navigation. When the user comes back, onRestart closes with Close if a page finished loading,
 * and otherwise with Error_BrowserNotOpen and ErrorClose. onDestroy unbinds and, when neither
 * close method ran, sends Error_ActivityCloseError and ErrorClose.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import com.unity3d.player.UnityPlayer

class CustomTabsActivity: Activity() {

    /**
     * Assigned in onStart just before binding, and unbound in onDestroy.
     */
    var customTabsService: CustomTabsServiceConnection? = null
    /**
     * Set by both close methods before finish, so onDestroy can tell an intended close from any
     * other destruction.
     */
    var isActivityClose = false
    /**
     * Set once the tab reports a finished navigation; onRestart reads it to choose between Close
     * and Error_BrowserNotOpen.
     */
    var isCustomTabOpen = false
    var callbackObjectName = ""
    var callbackMethodName = ""
    var openUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("CustomTabsActivity", "onCreate")

        // A missing extra becomes the text "null" through toString, not empty text.
        openUrl = getIntent().getStringExtra("OpenUrl").toString()
        callbackObjectName = getIntent().getStringExtra("CallbackObjectName").toString()
        callbackMethodName = getIntent().getStringExtra("CallbackMethodName").toString()
    }

    override fun onStart() {
        super.onStart()

        Log.d("CustomTabsActivity", "onStart")
        // After onRestart has closed the activity, onStart still runs: nothing is bound again.
        if (isActivityClose) return

        val context = this
        val customTabsPackages = listOf("com.android.chrome")
        // Only Chrome is offered, so a device without Chrome's Custom Tabs support ends with
        // Error_PackageName.
        val packageName = CustomTabsClient.getPackageName(this, customTabsPackages)
        if(packageName == null) {
            UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Error_PackageName")
            ActivityErrorClose()
            return
        }

        Log.d("OpenCustomView", "packageName : ${packageName}")

        val customTabCallback = object : CustomTabsCallback() {
            override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
                super.onNavigationEvent(navigationEvent, extras)

                if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED) {
                    Log.d("CustomTabsActivity", "onNavigationEvent : NAVIGATION_FINISHED")
                    isCustomTabOpen = true
                }
            }
        }

        customTabsService = object: CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {

                val customTabsSession = client.newSession(customTabCallback)
                val customTabsIntent = CustomTabsIntent.Builder(customTabsSession).build()
                // Launching the tab stops this activity, and returning from the tab brings it back
                // through onRestart.
                customTabsIntent.launchUrl(context, Uri.parse(openUrl))
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }
        }
        
        val didBind = CustomTabsClient.bindCustomTabsService(context, packageName, customTabsService!!)
        if(!didBind){
            UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Error_bindCustomTabsService")
            ActivityErrorClose()
            return
        }
    }

    override fun onRestart() {
        super.onRestart()

        Log.d("CustomTabsActivity", "onRestart")
        
        if(isCustomTabOpen) {
            ActivityClose()
        }
        else {
            UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Error_BrowserNotOpen")
            ActivityErrorClose()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (customTabsService != null) {
            unbindService(customTabsService!!)
        }
        if(!isActivityClose) {
            UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Error_ActivityCloseError")
            UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "ErrorClose")
        }
    }

    /**
     * The flag is set before finish so that onDestroy does not add the error messages.
     */
    fun ActivityClose() {
        isActivityClose = true
        UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "Close")
        finish()
    }

    fun ActivityErrorClose() {
        isActivityClose = true
        UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "ErrorClose")
        finish()
    }
}
