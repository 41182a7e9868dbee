/*
 * Tracks whether MlvActivity is in the background with one boolean flag, read through
 * MlvActivity.IsPaused by PushExtensionService. Start and resume clear the flag, pause and stop
 * set it, and events from any other activity are only logged. For example, after onPause the flag
 * reads true until the next onStart or onResume, so a message arriving in between becomes a
 * notification.
 */
package jp.co.brimevio.toolset;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UnityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts false, so before the first event from MlvActivity it reports the activity as running.
     */
    private boolean mIsPaused;

    public boolean IsPaused(){
        return mIsPaused;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        ToolsetLogger.Log("onActivityCreated " + activity.getPackageName());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        ToolsetLogger.Log("onActivityStarted " + activity.getPackageName());
        // Checking the type keeps other activities in the app from moving the flag.
        if(activity instanceof MlvActivity) {
            ToolsetLogger.Log("Set isPaused = false");
            mIsPaused = false;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        ToolsetLogger.Log("onActivityResumed " + activity.getPackageName());
        if(activity instanceof MlvActivity) {
            ToolsetLogger.Log("Set isPaused = false");
            mIsPaused = false;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        ToolsetLogger.Log("onActivityPaused " + activity.getPackageName());
        if(activity instanceof MlvActivity) {
            ToolsetLogger.Log("Set isPaused = true");
            mIsPaused = true;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        ToolsetLogger.Log("onActivityStopped " + activity.getPackageName());
        if(activity instanceof MlvActivity) {
            ToolsetLogger.Log("Set isPaused = true");
            mIsPaused = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
        ToolsetLogger.Log("onActivitySaveInstanceState " + activity.getPackageName());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        ToolsetLogger.Log("onActivityDestroyed " + activity.getPackageName());
    }
}
