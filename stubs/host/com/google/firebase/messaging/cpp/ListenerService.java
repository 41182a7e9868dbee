package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the Firebase C++ SDK's ListenerService, which no registry serves: it hands each
 * message to the game with its id and data.
 */
public class ListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        UnityPlayer.UnitySendMessage("FirebaseMessaging", "OnMessageReceived",
                message.getMessageId() + " " + message.getData());
    }
}
