// Stand-in for Firebase Auth's FirebaseUser (a sign-in service that can't be had here): the uid
// comes from the credential, and the email is null until updateEmail sets it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private String email;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateEmail(String email) {
        this.email = email;
        return Tasks.forResult(null);
    }
}
