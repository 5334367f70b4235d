/*
 * Tests the people, chat and group screens as the session's user while other members are
 * registered through the API. The rule order puts the session before the activity. The helpers
 * pick nodes by text and index, and open first waits for a selectable navigation entry. call runs
 * a suspend ApiClient block as any member, default the session's user, to check what the UI
 * stored.
 */
package com.galtenex.app

import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Index 0 takes the first match; performClick needs the node scrolled into view first.
 */
private fun AndroidComposeTestRule<*, *>.tap(text: String, index: Int = 0) =
    onAllNodesWithText(text)[index].performScrollTo().performClick()

/**
 * performTextInput adds to the existing text and does not clear the field.
 */
private fun AndroidComposeTestRule<*, *>.field(label: String, text: String) =
    onNodeWithText(label).performScrollTo().performTextInput(text)

private fun AndroidComposeTestRule<*, *>.open(section: String, first: String) {
    // Only selectable nodes count, so a body text equal to the section name is not taken for the
    // navigation entry.
    waitUntil(15_000) { onAllNodes(hasText(section) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(section) and isSelectable()).performClick()
    waitForText(first)
}

// Jobs 15-17 (people, chats, groups) and their rules, signed in as Ada next to other members.
@RunWith(AndroidJUnit4::class)
class PeopleJobsTest {
    @get:Rule(order = 0) val session = AppSession()
    @get:Rule(order = 1) val ui = mainActivityRule()

    /**
     * runBlocking makes each call finish before the test goes on.
     */
    private fun <T> call(token: String = session.token, block: suspend ApiClient.() -> T) = runBlocking { session.api(token).block() }

    @Test
    fun job15_browsePeopleFavouriteFromTheSheetAndMessage() {
        session.register("bea@example.com", "Bea Brown")
        ui.open("Leute", "Bea Brown")
        ui.tap("Bea Brown")
        ui.waitForText("Als Favorit merken")
        ui.onNodeWithText("Als Favorit merken").performClick()
        ui.waitForText("Favorit entfernen")
        ui.waitForText("★")
        // The favourite must reach the server, not only the UI.
        assertEquals(listOf("Bea Brown"), call { favoriteMembers().map { it.displayName } })
        ui.onNodeWithText("Nachricht").performClick()
        // Tapping "Nachricht" has to switch the selected navigation entry to messages.
        ui.waitUntil(15_000) { ui.onAllNodes(hasText("Nachrichten") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun favouriteTogglesBackAndForth() {
        session.register("bea@example.com", "Bea Brown")
        ui.open("Leute", "☆")
        // With one other member, only one "☆" is on screen.
        ui.tap("☆")
        ui.waitForText("★")
        assertEquals(1, call { favoriteMembers().size })
        ui.tap("★")
        ui.waitForText("☆")
        assertEquals(0, call { favoriteMembers().size })
    }

    @Test
    fun job16_directChatShowsMessagesAndTheReplyReachesTheOtherMember() {
        val bea = session.register("bea@example.com", "Bea Brown")
        // single() holds only if the other member sees exactly one member in the list, and that
        // member is the session's user.
        val ada = call(bea) { members().single().id }
        call(bea) { sendMessage(createDirectChat(ada).id, "Hi Ada") }
        ui.open("Nachrichten", "Hi Ada")
        ui.tap("Schreiben")
        ui.waitForText("Bea Brown: Hi Ada")
        ui.field("Nachricht", "Hallo Bea")
        ui.tap("Senden")
        ui.waitForText("Ada Lovelace: Hallo Bea")
        ui.waitForText("Hallo Bea") // the chat's row shows the new last message
        val chat = call(bea) { chats().single() }
        assertEquals("Hallo Bea", chat.lastMessage)
        // The server must hold both messages, in the order they were sent.
        assertEquals(listOf("Hi Ada", "Hallo Bea"), call(bea) { messages(chat.id).map { it.body } })
    }

    @Test
    fun groupChatOfTwoMembers() {
        val bea = session.register("bea@example.com", "Bea Brown")
        session.register("cem@example.com", "Cem Demir")
        ui.open("Nachrichten", "Plus")
        ui.field("Gruppenname", "Wandern")
        // Both taps hit the first "Plus"; the member set asserted below needs them to add two
        // different members.
        ui.tap("Plus")
        ui.tap("Plus")
        ui.tap("Gruppenchat erstellen")
        ui.waitForText("Gruppenchat erstellt")
        val chat = call(bea) { chats().single() }
        assertEquals("Wandern" to setOf("Ada Lovelace", "Bea Brown", "Cem Demir"), chat.title to chat.members.map { it.displayName }.toSet())
    }

    @Test
    fun job17_groupsJoinLeaveAndCreateAClosedGroup() {
        val bea = session.register("bea@example.com", "Bea Brown")
        call(bea) { createGroup("Laeufer", "Morgens", "Paphos", "Sport", "public") }
        // The city and member count line identifies the other member's group before the session
        // joins it.
        ui.open("Leute", "Paphos - Mitglieder: 1")
        ui.tap("Beitreten")
        ui.waitForText("Paphos - Mitglieder: 2")
        ui.waitForText("Mitglied")
        ui.tap("Verlassen")
        ui.waitForText("Paphos - Mitglieder: 1")
        ui.field("Titel", "Segeln")
        // Uses the app's own label for "closed" in German, so the test follows any change in that
        // wording.
        ui.tap(visibilityLabel("closed", "de"))
        ui.tap("Gruppe speichern")
        ui.waitForText("Gruppe erstellt: Segeln")
        val group = call { groups().first { it.title == "Segeln" } }
        // Limassol was never typed here; it is the city that AppSession.register passes when the
        // session's user is created.
        assertEquals(listOf("Segeln", "closed", "Limassol", "member"), listOf(group.title, group.visibility, group.city, group.userStatus))
    }

    @Test
    fun failedGroupCreateShowsItsStatus() {
        ui.open("Leute", "Gruppe speichern")
        ui.tap("Gruppe speichern")
        ui.waitForText("Gruppe konnte nicht erstellt werden: Titel fehlt")
        val top = { text: String -> ui.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        // A larger y means lower, so the failure text has to sit below the save button.
        assertTrue(top("Gruppe konnte nicht erstellt werden: Titel fehlt") > top("Gruppe speichern"))
    }
}
