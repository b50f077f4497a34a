// Stand-in for Firebase Auth's AuthCredential (a sign-in service that can't be had here): the
// provider's token that a sign-in is made with.
package com.google.firebase.auth;

public class AuthCredential {
    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
