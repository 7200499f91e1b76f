// Stand-in for the OpenPass Android SDK, which no registry here serves.
package com.myopenpass.auth

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class OpenPassManager private constructor() {
    val state = MutableStateFlow<OpenPassManagerState>(OpenPassManagerState.SignedOut())
    val currentTokens get() = (state.value as? OpenPassManagerState.SignedIn)?.tokens

    fun signOut() {
        state.value = OpenPassManagerState.SignedOut()
    }

    companion object {
        private var instance: OpenPassManager? = null

        fun init(context: Context) {
            if (instance == null) instance = OpenPassManager()
        }

        fun getInstance() = instance ?: throw InitializationException("OpenPassManager.init was not called")
    }
}
