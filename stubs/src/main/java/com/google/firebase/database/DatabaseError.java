// Stand-in for Firebase Realtime Database's DatabaseError: the type of a failed read.
package com.google.firebase.database;

public class DatabaseError {
}
