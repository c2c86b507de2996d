/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging
 * (firebase-messaging), a push service that cannot be had here. It only records the topics
 * subscribed, for a test to read.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** Test hook, not in the real client: the topics subscribed so far. */
    public synchronized Set<String> getSubscribedTopicsForTest() {
        return new LinkedHashSet<>(topics);
    }
}
