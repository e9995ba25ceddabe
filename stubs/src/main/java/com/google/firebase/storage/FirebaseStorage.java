// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which the registry does not
// serve and whose server cannot be reached here. The bucket is a local folder named by the system
// property "firebase.storage.dir": an object path such as "stickers/12_icon.png" is the file of that
// relative path under the folder. Without the property every object is missing, as when offline.
package com.google.firebase.storage;

public class FirebaseStorage {

    /** System property naming the local folder that plays the storage bucket. */
    public static final String ROOT_DIR_PROPERTY = "firebase.storage.dir";

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The bucket's root; the folder is looked up again at each download. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
