// Stand-in for a Firebase Cloud Messaging message (push arrives from Google's servers): holds the data
// entries of a message that the host hands to FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
