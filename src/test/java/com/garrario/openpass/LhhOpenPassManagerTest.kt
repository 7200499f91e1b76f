/*
 * Robolectric tests drive LhhOpenPassManager against the stubbed OpenPass SDK. AppActivity
 * registers a listener in onCreate that records each callback as a string in heard.
 * signInAndRedirect starts sign-in, reads the browser intent that was launched, and builds the
 * redirect the sign-in page would send back. Callbacks arrive asynchronously, so the tests poll
 * with waitFor, and they sleep briefly before asserting that a callback did not happen.
 */
package com.garrario.openpass

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app's launcher activity, as an app that ships the library writes it.
class AppActivity : Activity() {
    /**
     * Listener callbacks write to this list while waitFor reads it, possibly from different
     * threads, so a copy-on-write list keeps each read consistent.
     */
    val heard = CopyOnWriteArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every AppActivity creation calls init again, and the first test expects only the newest
        // listener to keep receiving states.
        LhhOpenPassManager.init(this, object : LhhOpenPassManager.OpenPassListener {
            override fun onSignIn(jsonToken: String) { heard += "signIn:$jsonToken" }
            override fun onSignOut() { heard += "signOut" }
            override fun onError(error: String) { heard += "error:$error" }
        })
    }
}

@RunWith(RobolectricTestRunner::class)
class LhhOpenPassManagerTest {
    private fun startApp() = Robolectric.buildActivity(AppActivity::class.java).setup().get()
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh AppActivity and
     * listener.
     */
    private val app = startApp()

    @Before
    fun registerLauncher() {
        val launcher = ComponentName(app, AppActivity::class.java)
        // Registering AppActivity as the launcher lets the redirect test expect
        // LhhOpenPassActivity to return to this class.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 10 ms and fails the assertion once 5000 ms have passed without the condition
        // holding.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    // Returns the sign-in redirect with the given query, once the browser is opened.
    private fun signInAndRedirect(query: String): Intent {
        LhhOpenPassManager.signIn(app, "client-1")
        // The browser intent can be started after signIn returns, so the test waits for it instead
        // of reading it at once.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val address = shadowOf(app).nextStartedActivity.data!!
        assertEquals("client-1", address.getQueryParameter("client_id"))
        // For example, a redirect_uri of "<package>://openpass" with the query "id_token=token-1"
        // gives the deep link the sign-in page would send.
        return Intent(Intent.ACTION_VIEW, Uri.parse(address.getQueryParameter("redirect_uri") + "?" + query))
    }

    @Test
    fun initForwardsStatesToTheLatestListenerOnly() {
        LhhOpenPassManager.signOut()
        waitFor { "signOut" in app.heard }
        // The pause lets any late callbacks land before the snapshot, so the later comparison does
        // not race them.
        Thread.sleep(200)
        val heardBefore = app.heard.toList()
        val second = startApp()
        LhhOpenPassManager.signOut()
        waitFor { "signOut" in second.heard }
        Thread.sleep(200)
        // The second listener heard exactly one signOut, and the first heard nothing new after the
        // second init.
        assertEquals(listOf("signOut"), second.heard)
        assertEquals(heardBefore, app.heard)
    }

    @Test
    fun redirectWithIdTokenSignsInAndReturnsToTheApp() {
        val redirect = signInAndRedirect("id_token=token-1")
        // The redirect must resolve to LhhOpenPassActivity, so the library's intent filter has to
        // match the package-name scheme.
        assertEquals(LhhOpenPassActivity::class.java.name, app.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(LhhOpenPassActivity::class.java, redirect).setup().get()
        waitFor { "signIn:token-1" in app.heard }
        // After handing on the redirect, the activity starts the app's launcher activity and
        // finishes itself.
        assertEquals(AppActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun redirectWithErrorReportsTheError() {
        // This test passes the redirect straight to checkSignIn, skipping LhhOpenPassActivity.
        LhhOpenPassManager.checkSignIn(signInAndRedirect("error=access_denied"))
        waitFor { "error:access_denied" in app.heard }
        assertFalse(app.heard.any { it.startsWith("signIn") })
    }

    @Test
    fun signOutIgnoresALaterRedirect() {
        val redirect = signInAndRedirect("id_token=late")
        LhhOpenPassManager.signOut()
        waitFor { "signOut" in app.heard }
        LhhOpenPassManager.checkSignIn(redirect)
        // The pause gives a wrongly delivered sign-in time to appear before the test asserts that
        // it is absent.
        Thread.sleep(200)
        assertFalse("signIn:late" in app.heard)
    }
}
