// Stand-in for Firebase's FirebaseInstanceId (firebase-iid): the real token needs Google Play
// services, which this host lacks. The token here is a random id made once per install and kept
// in the app's SharedPreferences, handed on through the real play-services-tasks Task.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String TOKEN = "token";
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance id of the default app; FirebaseApp.initializeApp must have run. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(TOKEN, token).commit();
            }
            return Tasks.forResult(new InstanceIdResult(token));
        }
    }
}
