// Stand-in for Firebase's RemoteMessage (firebase-messaging): the real one needs Google Play
// services, which this host lacks. Made from the delivered Bundle: each string in it is a data
// entry; a Bundle under "notification" is the message's notification part.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        notification = bundle.getBundle("notification") != null ? new Notification() : null;
    }

    /** The data entries; the map is the message's own, so a caller may add to it. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message; the app reads none of its fields. */
    public static final class Notification {
        Notification() {
        }
    }
}
