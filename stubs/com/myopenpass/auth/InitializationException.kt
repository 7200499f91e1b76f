// Stand-in for the OpenPass Android SDK, which no registry here serves.
package com.myopenpass.auth

class InitializationException(message: String) : Exception(message)
