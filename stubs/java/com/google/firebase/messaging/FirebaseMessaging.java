// Stand-in for FirebaseMessaging's topic subscriptions (kept by Google's servers): the subscribed topics
// are kept in this process.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

}
