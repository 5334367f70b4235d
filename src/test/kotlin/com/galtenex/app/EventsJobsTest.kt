/*
 * Drives the event screens through MainActivity and checks what the UI shows against the server's
 * state. A RuleChain starts the session, then seeds events for several members, then launches the
 * activity, so the first screen loads the seeded data. The helper functions wait for, scroll to
 * and click nodes by text, and each test mixes UI steps with direct ApiClient calls that change or
 * read the server behind the UI. The dates come from the device clock, so the day filters line up
 * with the seeded events whatever day the tests run on.
 */
package com.galtenex.app

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Jobs 6-14 through MainActivity against the stand-in backend, then the rules they rest on.
@RunWith(AndroidJUnit4::class)
class EventsJobsTest {
    private val session = AppSession()
    private val composeRule = mainActivityRule()

    /**
     * at(2) on the 10th gives "yyyy-MM-dd" for the 12th followed by "T19:00:00+03:00"; the day is
     * local, the time and offset are fixed.
     */
    private fun at(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time) + "T19:00:00+03:00"

    // Ada's Brettspielabend (tomorrow, no coordinates); Bea's Strandabend (today, at the map's
    // centre), Wanderung (the coming Sunday) and Kochkurs (2 seats, taken by Cem and Dora); the
    // admin's official Inselfest.
    private val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            val bea = session.api(session.register("bea@example.com", "Bea"))
            // Calendar numbers Sunday 1 to Saturday 7. On a Monday (2) this gives 6, on a Saturday
            // (7) it gives 1, and on a Sunday (8−1)%7 is 0, so the hike is today.
            val sunday = (8 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7
            bea.createEvent("Strandabend", "Sonnenuntergang", "Limassol", "Lady's Mile", at(0), "Treffen", 35.15, 33.45, 10, "public", "", "all", 0, 0)
            bea.createEvent("Wanderung", "Troodos", "Platres", "Kirche", at(sunday), "Sport", null, null, 8, "public", "", "all", 0, 0)
            val cook = bea.createEvent("Kochkurs", "Meze", "Paphos", "Kueche", at(1), "Essen", null, null, 2, "public", "", "all", 0, 0)
            // Two members fill the event's 2 seats, which makes Kochkurs full for the open-seats
            // filter and the waitlist test.
            listOf("cem", "dora").forEach { session.api(session.register("$it@example.com", it)).joinEvent(cook.id) }
            session.api(session.register(session.server.adminEmail, "Admin"))
                .createEvent("Inselfest", "Musik", "Larnaca", "Hafen", at(3), "Kultur", null, null, 8, "public", "", "all", 0, 0)
            // Created with the session's own token, so this is the only event the "Meine" filter
            // should show.
            session.api().createEvent("Brettspielabend", "Spiele", "Limassol", "Cafe", at(1), "Treffen", null, null, 6, "public", "", "all", 0, 0)
            // A version above the app's own makes the discover screen offer the update that job06
            // taps.
            session.server.versionCode = 99
            session.server.versionName = "9.9.9"
            session.server.apkUrl = "https://downloads.example/app-99.apk"
        }
    }

    /**
     * The outer rule runs first: server and preferences, then the seed data, then the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(session).around(seed).around(composeRule)

    private fun tap(text: String) {
        composeRule.waitForText(text)
        // Uses the first match and scrolls to it first, so a node further down a scrolling column
        // can still be clicked.
        composeRule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    private fun nav(label: String) {
        composeRule.waitForText(label)
        // onNodeWithText needs exactly one match, so this fails if the label appears more than
        // once.
        composeRule.onNodeWithText(label).performClick()
    }

    private fun type(label: String, value: String) {
        // The node is looked up again for the input because clearing the text may recompose the
        // field.
        composeRule.onNodeWithText(label).performScrollTo().performTextClearance()
        composeRule.onNodeWithText(label).performTextInput(value)
    }

    private fun shown(vararg titles: String) = titles.forEach { composeRule.onNodeWithText(it).assertExists() }
    private fun hidden(vararg titles: String) = titles.forEach { composeRule.onNodeWithText(it).assertDoesNotExist() }
    /**
     * The y position in root coordinates; a smaller value means higher on the screen.
     */
    private fun top(text: String) = composeRule.onAllNodesWithText(text).onFirst().fetchSemanticsNode().positionInRoot.y
    /**
     * Reads through the API and throws if no event has that title.
     */
    private fun eventId(title: String) = runBlocking { session.api().events() }.first { it.title == title }.id

    @Test
    fun job06_discoverShowsHeroTilesEventsRefreshAndUpdate() {
        composeRule.waitForText("Strandabend")
        shown("Strand & Sonnenuntergang", "Altstadt Nikosia", "Kochkurs")
        // Created after the first load, so it must stay hidden until a reload.
        runBlocking { session.api().createEvent("Yoga", "Am Meer", "Larnaca", "Strand", at(2), "Sport", null, null, 8, "public", "", "all", 0, 0) }
        hidden("Yoga")
        session.server.stop()
        tap("Neu laden")
        composeRule.waitForText("Events konnten nicht geladen werden: ", substring = true)
        // Restarted on the same port, so the URL already stored in the preferences reaches the
        // server again.
        session.server.start(URI(session.server.baseUrl).port)
        tap("Neu laden")
        composeRule.waitForText("Yoga")
        composeRule.onNodeWithText("Events konnten nicht geladen werden: ", substring = true).assertDoesNotExist()
        tap("Version 9.9.9 installieren")
        // Robolectric records started activities, so the update button's intent can be checked
        // without leaving the app.
        val intent = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://downloads.example/app-99.apk", intent.dataString)
    }

    @Test
    fun job07_filtersAndCounts() {
        composeRule.waitForText("Strandabend")
        nav("Events")
        composeRule.waitForText("Treffen entdecken")
        // 5 meetups, 10 + 8 + 6 + 8 open seats (Kochkurs is full), Ada joined none.
        listOf("5", "32", "0").forEach { composeRule.onAllNodesWithText(it).assertCountEquals(1) }
        fun filter(label: String) = composeRule.onAllNodesWithText(label).onFirst().performScrollTo().performClick()
        filter("Heute"); shown("Strandabend"); hidden("Brettspielabend", "Kochkurs")
        filter("Morgen"); shown("Brettspielabend", "Kochkurs"); hidden("Strandabend")
        filter("Wochenende"); shown("Wanderung")
        filter("Freie Plaetze"); shown("Strandabend", "Brettspielabend", "Wanderung"); hidden("Kochkurs")
        filter("Meine"); shown("Brettspielabend"); hidden("Strandabend", "Kochkurs", "Wanderung")
        filter("Offiziell"); shown("Inselfest"); hidden("Strandabend", "Brettspielabend", "Kochkurs", "Wanderung")
        filter("Favoriten"); shown("Keine Treffen gefunden.")
        filter("Empfohlen"); shown("Strandabend", "Brettspielabend", "Kochkurs", "Wanderung", "Inselfest")
    }

    @Test
    fun job08_createEventAndInvite() {
        composeRule.waitForText("Strandabend")
        nav("Events")
        tap("Neues Treffen")
        tap("Treffen erstellen")
        // Submitting with no title has to show the error and not create anything.
        composeRule.waitForText("Event konnte nicht erstellt werden: Titel fehlt")
        type("Titel", "Weinprobe")
        type("Treffpunkt", "Omodos")
        type("Einladen: Name", "Eli")
        type("Einladen: E-Mail", "eli@example.com")
        tap("Treffen erstellen")
        composeRule.waitForText("Event erstellt. Einladung verschickt.")
        // The new event must be listed above one that already existed.
        assertTrue(top("Weinprobe") < top("Strandabend"))
        val created = runBlocking { session.api().events() }.first { it.title == "Weinprobe" }
        // One invite was filled in, so the stored count is 1.
        assertEquals(listOf("Omodos", "1"), listOf(created.venue, created.inviteCount.toString()))
    }

    @Test
    fun job09_saveTileInput() {
        // This hero tile has no event, so only the tile input card is shown.
        tap("Strand & Sonnenuntergang")
        type("Notiz / Frage", "Gibt es Parkplaetze?")
        tap("Eingabe speichern")
        composeRule.waitForText("In der Datenbank gespeichert.")
    }

    @Test
    fun job10_joinCheckInLeave() {
        tap("Strandabend")
        tap("Beitreten")
        composeRule.waitForText("Du bist beim Treffen dabei.")
        shown("Angemeldet")
        tap("Check-in")
        composeRule.waitForText("Check-in gespeichert. Trust wurde aktualisiert.")
        tap("Absagen")
        composeRule.waitForText("Teilnahme abgesagt.")
        shown("Nicht angemeldet")
    }

    // Also manage's clamp: a limit of "150" is saved as 100; a winter date keeps the typed time
    // with Cyprus's winter offset.
    @Test
    fun job11_editAndDeleteOwnEvent() {
        tap("Brettspielabend")
        composeRule.waitForText("Event verwalten")
        type("Titel", "Brettspielnacht")
        type("Teilnehmerlimit", "150")
        // The tile input card, composed before the manage card, can also label a field "Datum", so
        // the last match is the manage section's date field.
        composeRule.onAllNodesWithText("Datum").onLast().performScrollTo().apply { performTextClearance(); performTextInput("2027-01-15") }
        tap("Aenderungen speichern")
        composeRule.waitForText("Event aktualisiert.")
        val saved = runBlocking { session.api().events() }.first { it.title == "Brettspielnacht" }
        assertEquals(listOf("100", "2027-01-15T19:00:00+02:00"), listOf(saved.maxParticipants.toString(), saved.startsAt))
        tap("Event loeschen")
        composeRule.waitForText("Event loeschen?")
        // The dialog's confirm button is the only node with this text.
        composeRule.onNodeWithText("Endgueltig loeschen").performClick()
        composeRule.waitForText("Event geloescht.")
        hidden("Brettspielnacht")
    }

    // Also: no manage section for someone else's event.
    @Test
    fun job12_reportEvent() {
        tap("Strandabend")
        composeRule.waitForText("Teilnahme & Sicherheit")
        // Strandabend belongs to another member and the session is not an admin, so the manage
        // card must not appear.
        hidden("Event verwalten")
        tap("Melden")
        composeRule.waitForText("Meldung gesendet", substring = true)
    }

    @Test
    fun job13_favouriteAndUnfavourite() {
        composeRule.waitForText("Strandabend")
        // Picks the favourite icon inside Strandabend's own card and not that of some other tile.
        composeRule.onNode(hasContentDescription("Als Favorit merken") and hasAnyAncestor(hasText("Strandabend")))
            .performScrollTo().performClick()
        // Exactly one icon flips to the remove state, which shows that only this event was
        // favourited.
        composeRule.waitUntil(15_000) { composeRule.onAllNodes(hasContentDescription("Favorit entfernen")).fetchSemanticsNodes().size == 1 }
        nav("Events")
        tap("Favoriten")
        shown("Strandabend")
        hidden("Brettspielabend", "Kochkurs")
        composeRule.onNodeWithContentDescription("Favorit entfernen").performScrollTo().performClick()
        composeRule.waitForText("Keine Treffen gefunden.")
    }

    @Test
    fun job14_mapMarkerOpensEvent() {
        nav("Karte")
        composeRule.waitForText("Strandabend")
        // Only Strandabend was seeded with coordinates, so the other events have no marker on the
        // map.
        hidden("Brettspielabend", "Kochkurs")
        // Strandabend's marker sits at the map's centre, so a tap at the centre opens it.
        composeRule.onNodeWithContentDescription("Karte von Zypern").performTouchInput { click(center) }
        composeRule.waitForText("Teilnahme & Sicherheit")
        shown("Event")
    }

    @Test
    fun fullEventWaitlistsAndFailedUpdateShowsError() {
        tap("Kochkurs")
        tap("Beitreten")
        // Kochkurs already has both seats taken, so joining lands on the waitlist.
        composeRule.waitForText("Du bist auf der Warteliste.")
        tap("Zurueck")
        tap("Brettspielabend")
        composeRule.waitForText("Event verwalten")
        // The event is deleted behind the UI, so the next save fails on the server and the screen
        // must show that error.
        runBlocking { session.api().deleteEvent(eventId("Brettspielabend")) }
        tap("Aenderungen speichern")
        composeRule.waitForText("Event konnte nicht aktualisiert werden: ", substring = true)
    }
}
