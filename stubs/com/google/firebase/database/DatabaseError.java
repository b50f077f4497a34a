// Stand-in for the Firebase Realtime Database's DatabaseError (its server can't be had here): the
// in-memory tree never fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
}
