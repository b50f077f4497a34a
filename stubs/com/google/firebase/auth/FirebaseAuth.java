// Stand-in for Firebase Auth's FirebaseAuth (a sign-in service that can't be had here): the same
// credential always signs in the same user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, FirebaseUser> users = new HashMap<String, FirebaseUser>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = users.get(credential.token);
        if (user == null) {
            user = new FirebaseUser(UUID.nameUUIDFromBytes(credential.token.getBytes()).toString());
            users.put(credential.token, user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
