/*
 * Wraps the OpenPass SDK behind static calls and forwards its results to one registered listener.
 * init stores the listener and starts the SDK once, launching a coroutine that watches the
 * manager's state. signIn builds a web sign-in flow client on an IO coroutine and watches that
 * client's state too. The redirect activity passes the returning intent to checkSignIn, which
 * reaches the current client. This state lives in companion fields shared by every caller.
 */
package com.garrario.openpass

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.myopenpass.auth.InitializationException
import com.myopenpass.auth.OpenPassManager
import com.myopenpass.auth.OpenPassManagerState
import com.myopenpass.auth.data.OpenPassTokens
import com.myopenpass.auth.flow.WebSignInFlowClient
import com.myopenpass.auth.flow.WebSignInFlowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LhhOpenPassManager {

    interface OpenPassListener {
        fun onSignIn(jsonToken: String)
        fun onSignOut()
        fun onError(error: String)
    }

    companion object {
        const val TAG = "OpenPassState"

        /**
         * Guards initOpenPass so the SDK is initialized and its state observed only once.
         */
        private var isInit: Boolean = false
        private var client: WebSignInFlowClient? = null
        private var manager: OpenPassManager? = null
        private var listener: OpenPassListener? = null


        @JvmStatic
        @Throws(InitializationException::class)
        fun init(activity: Activity, newListener: OpenPassListener) {
            listener = newListener
            initOpenPass(activity)
        }

        /**
         * Only InitializationException is routed to onError; other exceptions are not caught here.
         */
        @JvmStatic
        fun signIn(activity: Activity, clientID: String) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    signInOpenPass(activity = activity, clientID = clientID)
                } catch (e: InitializationException) {
                    listenerOnError(e.message.toString())
                }
            }
        }

        /**
         * Drops the pending client before the SDK sign-out, so a later checkSignIn has no client
         * to reach.
         */
        @JvmStatic
        fun signOut() {
            client?.cancel()
            client = null
            manager?.signOut()
        }

        @Throws(InitializationException::class)
        fun initOpenPass(activity: Activity) {
            // The flag is set before OpenPassManager.init, so if init throws, later calls skip
            // initialization and manager stays null.
            if (!isInit) {
                isInit = true
                OpenPassManager.init(context = activity)
                manager = OpenPassManager.getInstance()
                CoroutineScope(Dispatchers.IO).launch {
                    stateOpenPass(activity)
                }
            }
        }


        /**
         * Does nothing until signIn has created a client.
         */
        fun checkSignIn(intent: Intent) {
            client?.checkSignIn(intent)
        }

        /**
         * Maps each manager state to a listener callback for as long as collection runs; Loading
         * is only logged.
         */
        private suspend fun stateOpenPass(activity: Activity) {
            manager?.state?.collect { state ->
                when(state) {
                    is OpenPassManagerState.Loading -> Log.d(TAG, "Loading")
                    is OpenPassManagerState.Error -> listenerOnError(state.error.toString())
                    is OpenPassManagerState.SignedIn -> listenerOnSignIn(state.tokens)
                    is OpenPassManagerState.SignedOut -> listenerOnSignOut()
                }
            }

        }

        /**
         * Calling initOpenPass here lets signIn run without init, but then no listener is set and
         * every callback is dropped.
         */
        private suspend fun signInOpenPass(activity: Activity, clientID: String) {
            initOpenPass(activity)
            client = manager?.let { WebSignInFlowClient(clientID, it) }
            client?.let { client ->
                client.launchSignIn(
                    activity
                )
                client.state.collect { state ->
                    when (state) {
                        is WebSignInFlowState.Error -> listenerOnError(state.error.toString())
                        is WebSignInFlowState.Complete -> {
                            // Present tokens report sign-in and null tokens report sign-out.
                            val token = manager?.currentTokens
                            if (token != null) {
                                listenerOnSignIn(token)
                            } else {
                                listenerOnSignOut()
                            }
                        }
                        is WebSignInFlowState.Initialized -> {}
                        is WebSignInFlowState.Launched -> {}
                    }
                }
            }
        }

        /**
         * Only the ID token reaches the listener, converted with toString.
         */
        fun listenerOnSignIn(tokens: OpenPassTokens) {
            listener?.onSignIn(jsonToken = tokens.idToken.toString())
        }

        fun listenerOnSignOut() {
            listener?.onSignOut()
        }

        fun listenerOnError(error: String) {
            listener?.onError(error = error)
        }
    }
}
