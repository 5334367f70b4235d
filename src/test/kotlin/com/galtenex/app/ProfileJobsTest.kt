/*
 * Drives the profile screen of the main activity through Compose UI tests under Robolectric, and
 * checks each action on screen against what the session's API reports afterwards. The private
 * extensions on the compose rule find a node by its exact text together with an action (click,
 * set-text or selectable), and scroll to it before acting, so controls far down the long profile
 * page can be reached. Two classes share these helpers: one runs with a member session and the
 * other with AppSession(admin = true), which unlocks staff-only controls. In both classes the
 * session rule is ordered before the UI rule, so the session is in place before the activity
 * starts.
 */
package com.galtenex.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/**
 * The star projections let every helper take a compose rule for any test rule type and any
 * activity.
 */
private typealias Ui = AndroidComposeTestRule<*, *>

private fun Ui.openProfile() {
    // This waits up to 15 seconds for the navigation entry. Only a selectable node whose text is
    // exactly Profil counts, so a heading or label with the same text is never clicked.
    waitUntil(15_000) { onAllNodes(hasText("Profil") and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText("Profil") and isSelectable()).performClick()
    waitForText("Speichern") // notification settings loaded
    waitForText("Datenschutz speichern") // privacy settings loaded
}

/**
 * Requiring a click action skips plain labels with the same text. onNode fails if more than one
 * node matches. Scrolling comes before the click because the target may lie outside the visible
 * part of a scrolling column.
 */
private fun Ui.press(text: String) = onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
/**
 * The field is found by its label, which is merged into the field's semantics.
 * performTextReplacement replaces the whole current value instead of appending to it.
 */
private fun Ui.type(label: String, text: String) = onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
/**
 * The index counts every node with the Switch role in tree order. Adding or moving a switch on the
 * profile shifts every number in the map above the test class.
 */
private fun Ui.switch(index: Int) = onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[index].performScrollTo()
/**
 * This checks once and does not wait, so it only proves that no node has exactly that text at the
 * moment of the call.
 */
private fun Ui.gone(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
/**
 * This flattens the Text values of the unmerged tree in tree order. Texts that sit inside a merged
 * container stay separate entries, which job23 needs in order to find a number directly before its
 * label.
 */
private fun Ui.texts() = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
    .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

// Switch order on the profile: 0-9 notification settings, 10 member search, 11 privacy, 12 terms, 13 analytics, 14 marketing.
@RunWith(AndroidJUnit4::class)
class ProfileJobsTest {
    /**
     * Order 0 means the session is set up before the activity rule launches the app, and is torn
     * down after it.
     */
    @get:Rule(order = 0) val session = AppSession()
    @get:Rule(order = 1) val ui = mainActivityRule()

    @Test fun job18_profileLanguageAndAvatar() {
        ui.openProfile()
        ui.type("Name", "Grace Hopper")
        ui.type("Stadt", "Paphos")
        ui.press("Profil speichern")
        ui.waitForText("Profil gespeichert.")
        // The name and city are read back through the API, so the check covers what was saved and
        // not only what the screen shows. runBlocking holds the test thread until the call
        // returns.
        assertEquals("Grace Hopper/Paphos", runBlocking { session.api().me() }.let { "${it.displayName}/${it.city}" })

        val uri = Uri.parse("content://test.avatars/face.png")
        // This registers three bytes at the content URI so the app can open it through its
        // ContentResolver under Robolectric. The bytes are not a real image.
        shadowOf(ui.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        ui.press("Foto hochladen/anderes Foto waehlen")
        val activity = shadowOf(ui.activity)
        // The upload button starts an activity for a result. This delivers RESULT_OK with the URI
        // as data to that same intent, as a picker would, and the screen then shows the pending
        // approval status.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        ui.waitForText("Status: wartet auf Freigabe")

        // Switching the language re-renders the same status in English. The following poll then
        // confirms that the preference also reached the server, which may happen after the text
        // has changed.
        ui.press("English")
        ui.waitForText("Status: waiting for approval")
        ui.waitUntil(10_000) { runBlocking { session.api().me() }.preferredLanguage == "en" }
    }

    @Test fun job20_privacyAndLegalLinks() {
        ui.openProfile()
        ui.press("Privat")
        // According to the map above the class, index 13 is analytics. The assertion below expects
        // true, so the switch must start off in a fresh session.
        ui.switch(13).performClick()
        ui.press("Datenschutz speichern")
        ui.waitForText("Datenschutz gespeichert.")
        val saved = runBlocking { session.api().privacySettings() }
        // Both values are joined into one string, so a single assertion covers the visibility
        // chosen with Privat and the analytics switch.
        assertEquals("private/true", "${saved.profileVisibility}/${saved.analyticsConsent}")
        ui.press("AGB")
        // Only the view action is checked; the address that the terms link opens is not.
        assertEquals(Intent.ACTION_VIEW, shadowOf(ui.activity).nextStartedActivity.action)
    }

    @Test fun job21_supportTicket() {
        ui.openProfile()
        ui.press("Konto")
        ui.type("Betreff", "Login")
        ui.type("Nachricht", "Mein Passwort geht nicht.")
        ui.press("Ticket senden")
        // The expected id is the one for the first ticket created in this fresh session.
        ui.waitForText("Ticket erstellt: T-1")
    }

    // A checkout leaves the receipt unpaid and the tier free (billing stand-in).
    @Test fun job22_premiumCheckoutStaysUnpaid() {
        // The checkout must show the receipt as unpaid and must open a view intent pointing at a
        // checkout address. Preparing the payment and refreshing must then leave the tier at free.
        ui.openProfile()
        ui.press("Plus")
        ui.press("Checkout")
        ui.waitForText("plus · 9.99 EUR · unbezahlt")
        val checkout = shadowOf(ui.activity).nextStartedActivity
        // Pairing the action with the URL test lets one assertEquals check both. The !! fails the
        // test if the intent carries no data.
        assertEquals(Intent.ACTION_VIEW to true, checkout.action to checkout.dataString!!.contains("/checkout/"))
        ui.press("Zahlung vorbereiten")
        ui.press("Aktualisieren")
        ui.waitForText("Aktueller Tarif: free")
        assertEquals("free", runBlocking { session.api().me() }.premiumTier)
        // The paid form of the receipt line must never appear.
        assertTrue(ui.gone("plus · 9.99 EUR · bezahlt"))
        ui.onNode(hasText("Entdecken") and isSelectable()).performClick()
        // After moving to Entdecken, a notice that the payment is prepared is still shown. It is
        // matched as a substring because the notice contains more text.
        ui.waitForText("Zahlung ist vorbereitet", substring = true)
    }

    @Test fun memberRules_noStaffControls_readMarkClearsUnread() {
        // The notification is created through the API before the profile loads, so the unread
        // count starts at 1.
        runBlocking { session.api().createTestNotification() }
        ui.openProfile()
        ui.waitForText("Ungelesen: 1", substring = true)
        // A member session must show none of the staff-only controls.
        assertTrue(ui.gone("Test-Hinweis") && ui.gone("Gerät aktivieren") && ui.gone("Admin-Statistik"))
        ui.press("Gelesen")
        ui.waitForText("Als gelesen markiert.")
        ui.waitForText("Ungelesen: 0", substring = true)
        // The Gelesen button disappears once nothing is left unread.
        assertTrue(ui.gone("Gelesen"))
        // A non-blank readAt means the server recorded a read time for every notification.
        assertTrue(runBlocking { session.api().notifications() }.all { it.readAt.isNotBlank() })
    }

    @Test fun privacyRules_dataRequestStatus_failedSave() {
        // Marketing consent is switched on through the API first, so the withdrawal has a consent
        // to reset.
        runBlocking { session.api().let { it.savePrivacySettings(it.privacySettings().copy(marketingConsent = true)) } }
        ui.openProfile()
        ui.press("Widerruf")
        ui.waitForText("Anfrage gesendet (withdraw_consent): received")
        // Index 14 is marketing; it reads off because the screen reloaded the privacy settings
        // after the request.
        ui.switch(14).assertIsOff() // reloaded after the request
        // Stopping the server makes the next save fail, and the screen must then report the
        // failure instead of success.
        session.server.stop()
        ui.press("Datenschutz speichern")
        ui.waitForText("Konnte Datenschutz nicht speichern", substring = true)
    }
}

@RunWith(AndroidJUnit4::class)
class ProfileStaffJobsTest {
    /**
     * The admin session makes the staff controls appear: device activation, the test notification
     * and the statistics.
     */
    @get:Rule(order = 0) val session = AppSession(admin = true)
    @get:Rule(order = 1) val ui = mainActivityRule()

    @Test fun job19_notificationsTestReadSaveAndDevice() {
        ui.openProfile()
        // Index 7 falls within the notification settings block. The assertion below shows it is
        // the weekly digest, which starts off.
        ui.switch(7).performClick()
        ui.press("Speichern")
        ui.waitForText("Benachrichtigungen gespeichert.")
        assertTrue(runBlocking { session.api().notificationSettings() }.weeklyDigest)

        ui.press("Gerät aktivieren") // asks for POST_NOTIFICATIONS; a denial says so, the grant registers the device
        shadowOf(ui.activity).run {
            // The first request is answered as denied through the activity result. The intent
            // carries the permission name and a denied result under the platform's permission
            // request extras.
            receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        }
        ui.waitForText("Mitteilungen sind nicht erlaubt.")
        ui.press("Gerät aktivieren")
        val request = shadowOf(ui.activity).lastRequestedPermission
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The second request is granted in two steps. The shadow application grants the permission
        // first, so later permission checks see it. Then the granted result is passed to
        // onRequestPermissionsResult with the request code and names that were recorded.
        ui.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ui.waitForText("Geraet fuer Hinweise aktiviert.")

        ui.press("Test-Hinweis")
        ui.waitForText("Test-Mitteilung")
        val manager = shadowOf(ui.activity.getSystemService(NotificationManager::class.java))
        // This polls up to 10 seconds for a notification posted to the system whose title extra is
        // Test-Mitteilung, which proves the message reached the device and not only the screen.
        ui.waitUntil(10_000) { manager.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Test-Mitteilung" } }
    }

    @Test fun job23_adminStatistics() {
        // A second registered user makes the expected count 2, which includes the admin.
        session.register("bob@example.com", "Bob")
        ui.openProfile()
        ui.waitForText("Admin-Statistik")
        // The count is the text directly before the Nutzer label, for example ["2", "Nutzer"]. If
        // the label is missing, indexOf gives -1 and getOrNull(-2) gives null, so the wait keeps
        // polling instead of throwing.
        ui.waitUntil(10_000) { ui.texts().let { it.getOrNull(it.indexOf("Nutzer") - 1) == "2" } }
    }
}
