/*
 * Stand-in for the push service's client (Firebase Cloud Messaging), which can't be reached from
 * here: only the members that the app calls. Topic requests complete at once; the service refuses
 * a topic name that is empty or has characters other than letters, digits and -_.~%.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return topicRequest(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return topicRequest(topic);
    }

    private static Task<Void> topicRequest(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9\\-_.~%]+")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        return Tasks.forResult(null);
    }
}
