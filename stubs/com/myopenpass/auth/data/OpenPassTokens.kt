// Stand-in for the OpenPass Android SDK, which no registry here serves.
package com.myopenpass.auth.data

data class OpenPassTokens(val idToken: String)
