package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for the Firebase Unity SDK's MessagingUnityPlayerActivity, which no registry serves.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
