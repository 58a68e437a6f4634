// Stand-in for Firestore's DocumentSnapshot over the document's JSON (null when it doesn't exist).
package com.google.firebase.firestore;

import org.json.JSONObject;

public class DocumentSnapshot {

    private final JSONObject data;

    DocumentSnapshot(JSONObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getString(String field) {
        // A number or boolean field gives its text here, whereas Firestore's getString throws when
        // the field is not a string.
        return data == null ? null : data.optString(field, null);
    }
}
