// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real client needs the maker's Firebase
// project and Google's push servers, which can't be had here. One token per process and the subscribed
// topics, kept in memory; results come as real Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topicName(topic));
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topicName(topic));
        return Tasks.forResult(null);
    }

    /** Stand-in only: the topics subscribed now, without the "/topics/" prefix. */
    public Set<String> getSubscribedTopics() {
        return topics;
    }

    private static String topicName(String topic) {
        return topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic;
    }
}
