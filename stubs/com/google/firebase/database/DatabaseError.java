/*
 * Stand-in for Firebase Realtime Database (see FirebaseDatabase): the in-memory tree never fails a
 * read, so nothing makes one of these.
 */
package com.google.firebase.database;

/**
 * Lacks Firebase's getMessage.
 */
public class DatabaseError {
}
