package com.galtenex.app

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.galtenex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

// Starts the stand-in backend on 127.0.0.1 and points the app's own server setting at it before
// MainActivity launches; signedIn also stores the token of a freshly registered user.
class AppSession(private val signedIn: Boolean = true, private val admin: Boolean = false) : ExternalResource() {
    lateinit var server: StubServer
    var token = ""
    val email get() = if (admin) server.adminEmail else "ada@example.com"
    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cyconnect", Context.MODE_PRIVATE)

    override fun before() {
        server = StubServer().start()
        prefs.edit().clear().putString("api_url", server.baseUrl).commit()
        if (signedIn) {
            token = register(email, "Ada Lovelace")
            prefs.edit().putString("token", token).commit()
        }
    }

    override fun after() = server.stop()

    fun register(email: String, name: String, password: String = "secret123"): String =
        runBlocking { ApiClient(server.baseUrl).register(email, password, name, "Limassol", "expat", "de").first }

    fun api(token: String = this.token) = ApiClient(server.baseUrl, token)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
