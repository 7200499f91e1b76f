// Stand-in for the OpenPass Android SDK, which no registry here serves.
package com.myopenpass.auth.flow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.myopenpass.auth.OpenPassManager
import com.myopenpass.auth.OpenPassManagerState
import com.myopenpass.auth.data.OpenPassTokens
import kotlinx.coroutines.flow.MutableStateFlow

class WebSignInFlowClient(private val clientId: String, private val manager: OpenPassManager) {
    val state = MutableStateFlow<WebSignInFlowState>(WebSignInFlowState.Initialized)
    @Volatile private var cancelled = false

    // The sign-in page redirects to <package name>://openpass?id_token=... or ?error=...
    fun launchSignIn(activity: Activity) {
        val address = Uri.parse("https://myopenpass.com/signin").buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", "${activity.packageName}://openpass")
        activity.startActivity(Intent(Intent.ACTION_VIEW, address.build()))
        state.value = WebSignInFlowState.Launched
    }

    fun checkSignIn(intent: Intent) {
        val data = intent.data
        if (cancelled || data == null) return
        val error = data.getQueryParameter("error")
        val idToken = data.getQueryParameter("id_token")
        if (error != null) {
            state.value = WebSignInFlowState.Error(error)
        } else if (idToken != null) {
            manager.state.value = OpenPassManagerState.SignedIn(OpenPassTokens(idToken))
            state.value = WebSignInFlowState.Complete
        }
    }

    fun cancel() {
        cancelled = true
    }
}
