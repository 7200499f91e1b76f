// Stand-in for the OpenPass Android SDK, which no registry here serves.
package com.myopenpass.auth

import com.myopenpass.auth.data.OpenPassTokens

// Not data classes: every state set is new to its collectors.
sealed class OpenPassManagerState {
    object Loading : OpenPassManagerState()
    class Error(val error: String) : OpenPassManagerState()
    class SignedIn(val tokens: OpenPassTokens) : OpenPassManagerState()
    class SignedOut : OpenPassManagerState()
}
