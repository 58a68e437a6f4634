// Stand-in for Firestore's DocumentReference: get() fetches the document's JSON off the main thread;
// 404 gives a snapshot that doesn't exist, no answer fails the task. Task listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    /**
     * Each call does a plain HTTP GET to firestore.url plus the path. Firestore itself talks to
     * its backend and can fall back to cached data when offline.
     */
    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                String server = System.getProperty("firestore.url", "http://127.0.0.1:8090/documents/");
                HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    source.setResult(new DocumentSnapshot(null));
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    source.setResult(new DocumentSnapshot(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
                }
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }
}
