/*
 * Receives the web sign-in redirect, hands it to the shared manager's pending flow client, then
 * reopens the package's launch activity and finishes.
 */
package com.garrario.openpass

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window

class LhhOpenPassActivity : Activity() {

    // Hands the sign-in redirect to the manager, then returns to the app's launcher activity.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (intent != null) {
            LhhOpenPassManager.checkSignIn(intent)
        }

        startActivity(Intent(this, getMainActivityClass()))
        finish()
    }

    /**
     * Looks up the launcher activity by class name; a missing launch intent or a class that cannot
     * be loaded yields null instead of throwing.
     */
    private fun getMainActivityClass(): Class<*>? {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)

        try {
            val className = launchIntent?.component?.className ?: throw Exception("Launch intent is null")
            return Class.forName(className)
        } catch (e: Exception) {
            return null
        }
    }
}
