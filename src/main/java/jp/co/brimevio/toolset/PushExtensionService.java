/*
 * Firebase message listener that decides, per message, whether the app shows a system notification
 * or the parent listener delivers it, the path logged as the Unity callback. The choice rests on
 * MlvActivity's pause flag, kept by UnityLifecycleCallbacks, and with no current Unity activity
 * the message always becomes a notification. A notification carries the message's raw extras in an
 * intent to MlvActivity, takes its icon and color from resources looked up by name, and may
 * download an image named in the data payload as its large icon.
 */
package jp.co.brimevio.toolset;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class PushExtensionService extends ListenerService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ToolsetLogger.Log("onMessageReceived");
        ToolsetLogger.Log("id : " + remoteMessage.getMessageId());
        // Starts true so that a missing activity leads to a notification; the cast expects the
        // current Unity activity to be an MlvActivity.
        boolean isPause = true;
        if (UnityPlayer.currentActivity != null)
        {
            isPause = ((MlvActivity)UnityPlayer.currentActivity).IsPaused();

        }
        if(isPause) {
            ToolsetLogger.Log("Send Notification");
            SendNotification(remoteMessage);
        } else {
            ToolsetLogger.Log("Send Unity Callback");
            super.onMessageReceived(remoteMessage);
        }
    }

    private void SendNotification(RemoteMessage remoteMessage) {

        Bundle bundle = null;

        // RemoteMessage keeps its raw extras Bundle in a private field
        try {
            Field field =  RemoteMessage.class.getDeclaredField("zza");
            field.setAccessible(true);
            bundle = (Bundle)field.get(remoteMessage);
        } catch(Exception e) {
            ToolsetLogger.Log(e.toString());
        }

        // Without the raw extras no notification is posted and the message goes no further.
        if(bundle == null) return;

        Map<String, String> data = remoteMessage.getData();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            ToolsetLogger.Log("key : " + entry.getKey());
            ToolsetLogger.Log("value : " + entry.getValue());
        }

        Intent intent = new Intent(this, MlvActivity.class);
        // The raw extras, not just the data map, go on the intent so MlvActivity receives the same
        // keys the message arrived with.
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification's random ID is also the request code, so each notification keeps its
        // own PendingIntent and extras.
        int notificationId = new Random().nextInt();
        PendingIntent pending = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Both are looked up by name in the app's own package at run time; a missing resource
        // gives id 0.
        int pushIcon = getResourceId("drawable", "push_icon");
        int pushColor = getResourceId("color", "colorPush");

        final String CHANNEL_ID = "mlv_channel_id";
        final String CHANNEL_NAME = "notification";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(pushIcon)
                .setColor(ContextCompat.getColor(getApplicationContext(), pushColor))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(pending)
                // The message's priority codes differ from the notification's: high stays high,
                // normal and unknown become the default.
                .setPriority(remoteMessage.getPriority() == RemoteMessage.PRIORITY_HIGH
                        ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

        // Downloaded synchronously before the notification is posted, so a slow server delays it;
        // on any failure the notification goes out without a large icon.
        Bitmap icon = LoadImage(data.get("image"));
        if(icon != null) {
            builder.setLargeIcon(icon);
        }

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Creating the channel before each notify makes sure it exists; repeating it with the same
        // ID does not make a second channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        manager.notify(notificationId, builder.build());
    }

    /**
     * Returns null for a null URL, for any exception while connecting or reading, and when the
     * stream cannot be decoded; an opened connection is always disconnected.
     */
    private Bitmap LoadImage(String url) {
        if(url == null) return null;
        Bitmap bitmap = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream inputStream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
        } finally {
            if(connection != null) connection.disconnect();
        }

        return bitmap;
    }

    /**
     * Resolves a resource id by type and name in this app's package, returning 0 when none
     * matches.
     */
    private int getResourceId(String strDefType, String strName) {
        return getResources().getIdentifier(strName, strDefType, getPackageName());
    }
}
