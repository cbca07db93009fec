// Stand-in for Firebase Auth, a sign-in service that can't be had here: one auth for the process, whose
// current user is set by the FirebaseUI Auth stand-in's sign-in screen. Nobody is signed in at start.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        internal set

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String, val displayName: String?)
