/*
 * Gives the UI tests their shared setup. AppSession starts a StubServer, writes the app's server
 * URL and, when signed in, a fresh token into the app's preferences. mainActivityRule builds the
 * compose rule on a queued dispatcher and registers MainThreadSteps, which drains that queue each
 * time Espresso checks for idleness. waitForText polls the semantics tree until a text appears.
 * AppSession has to run before the compose rule so that the activity reads the prepared
 * preferences.
 */
package com.galtenex.app

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.galtenex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.rules.ExternalResource

// Starts the stand-in backend on 127.0.0.1 and points the app's own server setting at it before
// MainActivity launches; signedIn also stores the token of a freshly registered user.
class AppSession(private val signedIn: Boolean = true, private val admin: Boolean = false) : ExternalResource() {
    lateinit var server: StubServer
    var token = ""
    /**
     * The admin address comes from the server, so it matches whatever account the server treats as
     * admin.
     */
    val email get() = if (admin) server.adminEmail else "ada@example.com"
    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cyconnect", Context.MODE_PRIVATE)

    override fun before() {
        server = StubServer().start()
        // commit writes synchronously, so the URL is stored before the activity starts, and clear
        // drops values left behind by an earlier test.
        prefs.edit().clear().putString("api_url", server.baseUrl).commit()
        if (signedIn) {
            token = register(email, "Ada Lovelace")
            prefs.edit().putString("token", token).commit()
        }
    }

    override fun after() = server.stop()

    /**
     * Registers through the real ApiClient and returns the first element of the pair, which the
     * session stores as its token.
     */
    fun register(email: String, name: String, password: String = "secret123"): String =
        runBlocking { ApiClient(server.baseUrl).register(email, password, name, "Limassol", "expat", "de").first }

    /**
     * Defaults to the session's token; passing another user's token acts as that user.
     */
    fun api(token: String = this.token) = ApiClient(server.baseUrl, token)
}

// MainActivity under the compose rule, with the screens' coroutines resuming on the main thread as on a
// device. The rule's default UnconfinedTestDispatcher resumes them after ApiClient's withContext(IO) on the
// IO worker, whose state writes then race the main thread's composition: the recomposer skips a change to a
// state that no composition has read yet, so a composition reading it for the first time at that moment keeps
// the old value and a screen never shows the new one. A StandardTestDispatcher queues the resumptions instead,
// and MainThreadSteps runs them.
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = StandardTestDispatcher().let { dispatcher ->
    MainThreadSteps.scheduler = dispatcher.scheduler
    // Once registered, every Espresso idle check consults MainThreadSteps, and that is how the
    // queued coroutine steps get run at all.
    IdlingRegistry.getInstance().register(MainThreadSteps)
    createAndroidComposeRule<MainActivity>(dispatcher)
}

// Every wait of the compose rule idles the main looper through Espresso, which asks this resource: it runs
// the queued coroutine steps there and sends their state changes on, as the main looper does on a device.
private object MainThreadSteps : IdlingResource {
    /**
     * Stays null until a rule is built, and in that case isIdleNow only sends snapshot
     * notifications.
     */
    var scheduler: TestCoroutineScheduler? = null
    override fun getName() = "main thread steps"
    /**
     * runCurrent runs only the tasks due at the current virtual time and does not advance that
     * time. Reporting idle every time means Espresso never blocks here, and each wait of the rule
     * drains the queue again.
     */
    override fun isIdleNow() = true.also { scheduler?.runCurrent(); Snapshot.sendApplyNotifications() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    // Polls until at least one node shows the text; past the timeout, waitUntil fails the test.
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
