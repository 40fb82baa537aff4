// Stand-in for Firebase Messaging (com.google.firebase.messaging.FirebaseMessaging): topic subscriptions are only logged.
package com.google.firebase.messaging;

import android.util.Log;

public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    public void a(String topic) {
        Log.i("FirebaseMessaging", "subscribe " + topic);
    }
}
