// Stand-in for Firebase's FirebaseApp (com.google.firebase.FirebaseApp): nothing to initialise.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static void initializeApp(Context context) {
    }
}
