/*
 * Signs the user in with Google through the FirebaseUI flow, which the sign-in button starts, then
 * routes on the result. Success closes this task and opens Historia, and any other outcome opens
 * MainActivity.
 */
package com.sellenor.notie

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.common.SignInButton
import com.google.firebase.auth.FirebaseAuth
import androidx.appcompat.app.AppCompatActivity

class Login : AppCompatActivity() {

    private lateinit var mAuth: FirebaseAuth
    /**
     * Request code that onActivityResult matches to recognise the sign-in flow's result; results
     * arriving with any other request code are ignored.
     */
    private val RC_SIGN_IN = 107
    val providers = arrayListOf(
        AuthUI.IdpConfig.GoogleBuilder().build()
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance()

        val signInButton = findViewById<SignInButton>(R.id.sign_in_button)

        signInButton.setOnClickListener {
            startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                    .setAvailableProviders(providers)
                    .build(), RC_SIGN_IN
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result returned from the FirebaseUI sign-in flow
        if (requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                finishAndRemoveTask()
                startActivity(Intent(this, Historia::class.java))
            } else {
                // Any result other than RESULT_OK lands here, including a cancelled sign-in.
                startActivity(Intent(this, MainActivity::class.java))
            }
        }

    }


}
