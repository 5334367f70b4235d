/*
 * Tests the app shell: the sign-in screen, registration, Google sign-in, resuming a stored session
 * and signing out. The helpers find nodes by their text and scroll to them before acting. One
 * class starts without a stored session. The other starts with a session, plus a rule ordered
 * between the session and the UI rule that stores English as the language before the activity
 * launches. Assertions read the session's prefs, server address and API to check what was kept.
 */
package com.galtenex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith

/**
 * performTextInput appends to the existing text, so the field is cleared first. apply returns the
 * same node interaction.
 */
private fun AndroidComposeTestRule<*, *>.field(label: String, text: String) =
    onNodeWithText(label).performScrollTo().apply { performTextClearance(); performTextInput(text) }

private fun AndroidComposeTestRule<*, *>.tap(text: String): SemanticsNodeInteraction =
    onNodeWithText(text).performScrollTo().performClick()

private fun AndroidComposeTestRule<*, *>.nav(label: String) = onNode(hasText(label) and isSelectable()).performClick()

/**
 * This waits for the navigation entry to be selected, which proves that section is the active one
 * and not just that its label exists.
 */
private fun AndroidComposeTestRule<*, *>.waitForSection(label: String) =
    waitUntil(15_000) { onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }

/**
 * This reads the stored token from prefs and asks the API which user owns it, so the check covers
 * the persisted login rather than the screen.
 */
private fun AppSession.storedUserName() = runBlocking { api(prefs.getString("token", "")!!).me().displayName }

// Jobs 2-5 from the sign-in screen (no stored session).
@RunWith(AndroidJUnit4::class)
class ShellJobsTest {
    @get:Rule(order = 0) val session = AppSession(signedIn = false)
    @get:Rule(order = 1) val ui = mainActivityRule()

    @Test
    fun job2_serverAddressIsTheAppsSettingAndIsKept() {
        ui.waitForText(session.server.baseUrl)
        ui.field("Server-Adresse", "http://127.0.0.1:9/api/")
        // The address is typed with a trailing slash and must be stored without it.
        assertEquals("http://127.0.0.1:9/api", session.prefs.getString("api_url", ""))
        // Recreating the activity shows that the address is loaded back from prefs, not kept only
        // in memory.
        ui.activityRule.scenario.recreate()
        ui.waitForText("http://127.0.0.1:9/api")
    }

    @Test
    fun job3_registerRefusesTakenEmailThenOpensDiscover() {
        // Ada is registered first so that the first attempt meets an email address that is already
        // taken.
        session.register("ada@example.com", "Ada Lovelace")
        ui.tap("Neues Konto")
        ui.field("E-Mail", "ada@example.com")
        ui.field("Passwort", "secret123")
        ui.field("Name", "Bea Brown")
        ui.tap("Registrieren")
        ui.waitForText("Registrierung fehlgeschlagen: ", substring = true)
        ui.field("E-Mail", "bea@example.com")
        ui.tap("Registrieren")
        ui.waitForSection("Entdecken")
        assertEquals("Bea Brown", session.storedUserName())
    }

    @Test
    fun job4_wrongPasswordFailsThenSignInRemembersTheLogin() {
        session.register("ada@example.com", "Ada Lovelace")
        ui.field("E-Mail", "ada@example.com")
        ui.field("Passwort", "wrong")
        ui.tap("Anmelden")
        ui.waitForText("Login fehlgeschlagen: ", substring = true)
        ui.field("Passwort", "secret123")
        // onNode requires exactly one toggleable node on the sign-in screen. Turning it on makes
        // the email address stay after signing out.
        ui.onNode(isToggleable()).performScrollTo().performClick()
        ui.tap("Anmelden")
        ui.waitForSection("Entdecken")
        ui.nav("Profil")
        ui.waitForText("Abmelden")
        ui.tap("Abmelden")
        // After signing out, the email field still shows the remembered address.
        ui.waitForText("ada@example.com")
    }

    @Test
    fun job5_googleSignInOpensDiscoverWithTheSocialUser() {
        ui.tap("Mit Google anmelden")
        ui.waitForSection("Entdecken")
        assertEquals("Google Member", session.storedUserName())
    }
}

// Jobs 1 and 24 with a stored session; the stored language is English.
@RunWith(AndroidJUnit4::class)
class ShellSessionJobsTest {
    @get:Rule(order = 0) val session = AppSession()
    @get:Rule(order = 1) val english = object : ExternalResource() {
        // commit writes synchronously, so the language is stored before the UI rule at order 2
        // launches the activity.
        override fun before() { session.prefs.edit().putString("language", "en").commit() }
    }
    @get:Rule(order = 2) val ui = mainActivityRule()

    @Test
    fun job1_storedSessionResumesOnDiscover() {
        ui.waitForSection("Discover")
    }

    @Test
    fun job24_signOutKeepsServerAndLanguage() {
        ui.waitForSection("Discover")
        ui.nav("Profile")
        ui.waitForText("Sign out")
        ui.tap("Sign out")
        ui.waitForText("Server address")
        ui.onNodeWithText(session.server.baseUrl).assertExists()
        // Signing out empties the token, while the server address checked above and the English
        // labels remain.
        assertEquals("", session.prefs.getString("token", ""))
    }
}
