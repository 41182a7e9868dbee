/*
 * Unity player activity that owns the lifecycle tracker whose pause flag PushExtensionService
 * reads through IsPaused, and logs the extras of launch and new intents. onCreate creates and
 * registers the tracker on the application and onDestroy unregisters it; a tapped notification's
 * extras then reach onCreate or onNewIntent, where their keys are logged.
 */
package jp.co.brimevio.toolset;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;

import java.util.Iterator;

public class MlvActivity extends MessagingUnityPlayerActivity {

    private UnityLifecycleCallbacks mLifecycleCallbacks;

    /**
     * Only valid once onCreate has run, since the tracker field is null until then.
     */
    public boolean IsPaused(){
        return mLifecycleCallbacks.IsPaused();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycleCallbacks = new UnityLifecycleCallbacks();
        // Registered on the Application, the tracker hears every activity, though only MlvActivity
        // instances move its flag; registering here, before onStart, lets it see this activity's
        // start and resume.
        getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);

        ToolsetLogger.Log("onCreate");
        Intent intent = getIntent();

        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                Iterator<String> iterator = bundle.keySet().iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    ToolsetLogger.Log("key : " + key);
                }
            }
        } else {
            ToolsetLogger.Log("Not intent");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the application from calling a tracker that belongs to a destroyed
        // activity.
        getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        ToolsetLogger.Log("onNewIntent");

        // The keys are logged only when the extras carry google.message_id; an intent with no
        // extras logs nothing more.
        if(bundle != null) {
            String googleMessageId = bundle.getString("google.message_id");
            String messageId = bundle.getString("google.message_id");
            if(messageId == null) {
                messageId = bundle.getString("message_id");
            }
            if(googleMessageId != null && messageId != null) {
                ToolsetLogger.Log("messageID : " + messageId);
                Iterator<String> iterator = bundle.keySet().iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    ToolsetLogger.Log("key : " + key);
                }
            } else {
                ToolsetLogger.Log("Not intent");
            }
        }
    }
}
