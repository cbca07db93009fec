// Stand-in for FirebaseUI Auth, whose sign-in screens need Firebase Auth and Google sign-in: the sign-in
// intent opens SignInActivity, which signs one local user into the Firebase Auth stand-in.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class AuthUI private constructor() {
    class IdpConfig private constructor() {
        class GoogleBuilder {
            fun build() = IdpConfig()
        }
    }

    inner class SignInIntentBuilder {
        fun setAvailableProviders(providers: List<IdpConfig>) = this

        fun build() = Intent(SignInActivity.ACTION)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    companion object {
        @JvmStatic
        fun getInstance() = AuthUI()
    }
}

class IdpResponse private constructor() {
    companion object {
        @JvmStatic
        fun fromResultIntent(data: Intent?): IdpResponse? = data?.let { IdpResponse() }
    }
}

/** A tap signs the local user in and finishes with RESULT_OK; backing out leaves RESULT_CANCELED. */
class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Button(this).apply {
            text = "Sign in as the local user"
            setOnClickListener {
                FirebaseAuth.getInstance().currentUser = FirebaseUser("local-user", "Local User")
                setResult(RESULT_OK, Intent())
                finish()
            }
        })
    }

    companion object {
        const val ACTION = "com.firebase.ui.auth.SIGN_IN"
    }
}
