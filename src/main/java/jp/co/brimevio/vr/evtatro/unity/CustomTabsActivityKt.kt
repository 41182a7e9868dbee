/*
 * Starts CustomTabsActivity with the URL and the Unity callback target as extras. The keys must
 * match those that CustomTabsActivity.onCreate reads.
 */
@file:JvmName("CustomTabsActivityKt")

package jp.co.brimevio.vr.evtatro.unity

import android.content.Context
import android.content.Intent

fun StartCustomTabsActivity(
    context: Context,
    openUrl: String,
    callbackObjectName: String,
    callbackMethodName: String
) {
    val intent = Intent(
        context,
        CustomTabsActivity::class.java
    )
    intent.putExtra("OpenUrl", openUrl)
    intent.putExtra("CallbackObjectName", callbackObjectName)
    intent.putExtra("CallbackMethodName", callbackMethodName)

    context.startActivity(intent)
}
