/*
 * Start screen that signs in to Firebase anonymously and then routes to AboutActivity or
 * ProfileCardsActivity. Routing waits for sign-in to complete, whether it succeeds or fails, and
 * stores the outcome in MatchController.userSignedInFirebase. If there is a stored session, the
 * user is fetched and the Facebook token is checked before matches are loaded. String extras from
 * the launch intent are kept in data, and a "type" entry is passed on to ProfileCardsActivity.
 */
package com.telvavo.apparellat

import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.os.Bundle
import android.os.Handler

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

import java.util.HashMap

class SplashActivity : BaseActivity() {
    companion object {
        /**
         * Kept in the companion so every splash instance registers the same observer object.
         */
        private val appLifecycleListener = AppLifecycleListener()
    }

    /**
     * Null when the activity was started without extras.
     */
    var data: MutableMap<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val lifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()
        // One listener serves the process: adding it again when the splash is created anew is
        // ignored.
        lifecycleOwner.lifecycle.addObserver(appLifecycleListener)

        if(intent.extras != null) {
            data = HashMap<String, String>()

            intent.extras?.let { bundle ->
                for (key in bundle.keySet()) {
                    // getString returns null for values that are not strings, so those keys are
                    // skipped.
                    bundle.getString(key)?.let { value -> data?.set(key, value) } }
            }
        }

        val auth = FirebaseAuth.getInstance()
        auth.signInAnonymously()
            .addOnCompleteListener(this, OnCompleteListener<AuthResult?>() {
                // This runs on failure too, so routing continues even without a Firebase sign-in.
                MatchController.userSignedInFirebase = it.isSuccessful
                initController()
            })
    }

    private fun initController() {
        if (UserController.userSession(this) != null) {
            UserController.me(this, object : Callback {
                override fun onSuccess(arg: Any?) {
                    // A Facebook user whose current token belongs to the same Facebook id gets the
                    // token refreshed. On success, matches are loaded and the profile cards open.
                    // On failure, the user is logged out.
                    if(UserController.user?.facebookId != null && AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken()?.userId == UserController.user?.facebookId){
                        AccessToken.refreshCurrentAccessTokenAsync(object: AccessToken.AccessTokenRefreshCallback {
                            override fun OnTokenRefreshed(accessToken: AccessToken) {
                                MatchController.get(this@SplashActivity)
                                goToProfileCards()
                            }

                            override fun OnTokenRefreshFailed(exception: FacebookException) {
                                UserController.logout(this@SplashActivity)
                                goToAbout()
                            }
                        })
                    }else if(UserController.user?.facebookId != null && AccessToken.getCurrentAccessToken() != null){
                        UserController.logout(this@SplashActivity)
                        goToAbout()
                    }else{
                        MatchController.get(this@SplashActivity)
                        goToProfileCards()
                    }
                }

                override fun onFailure(arg: Any?) {
                    goToAbout()
                }
            })
        } else {
            // Without a session, the about screen opens after a 300 ms delay.
            val handler = Handler();
            handler.postDelayed(object : Runnable {
                override fun run() {
                    goToAbout()
                }
            }, 300)
        }
    }

    fun goToAbout() {
        startActivity(Intent(this, AboutActivity::class.java))
        // Finishing removes the splash so Back does not return to it.
        finish()
    }

    fun goToProfileCards() {
        val i = Intent(this, ProfileCardsActivity::class.java)
        data?.let{
            if(it.containsKey("type")){
                i.putExtra("type", it.get("type"))
                // These flags are set only when a "type" is forwarded.
                i.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        startActivity(i)
        finish()
    }
}
