// Stand-in for the OpenPass Android SDK, which no registry here serves.
package com.myopenpass.auth.flow

sealed class WebSignInFlowState {
    object Initialized : WebSignInFlowState()
    object Launched : WebSignInFlowState()
    object Complete : WebSignInFlowState()
    class Error(val error: String) : WebSignInFlowState()
}
