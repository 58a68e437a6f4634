// Stand-in for Firebase Firestore, which no registry here serves: documents are read as JSON over HTTP
// from a document server at the system property firestore.url (stubs/StubServer.java serves one).
package com.google.firebase.firestore;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Any path is accepted here, whereas Firestore throws unless the path has an even number of
     * segments.
     */
    public DocumentReference document(String path) {
        return new DocumentReference(path);
    }
}
