/*
 * Dumps the first screen as plain lines: after the optional address entry and waitForIdle, a
 * recursive walk over the unmerged semantics tree collects each node's text values, plus field
 * contents in square brackets, in tree order, and prints them as one block.
 */
package com.galtenex.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Start command (README): mvn -q test -Dtest=StartApp -Dstart.api=http://127.0.0.1:8787/api
// Launches MainActivity, types the address into the sign-in screen's server field and prints the
// screen's texts.
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val api = System.getProperty("start.api").orEmpty()
        // A missing or blank property leaves the field untouched. Otherwise the field is cleared
        // first, because performTextInput appends.
        if (api.isNotBlank()) {
            composeRule.onNodeWithText("Server-Adresse").performTextClearance()
            composeRule.onNodeWithText("Server-Adresse").performTextInput(api)
        }
        composeRule.waitForIdle()
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            // Brackets set a field's current contents apart from labels and other text.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.children.forEach { walk(it) }
        }
        // The unmerged tree is used so every child's text is visited on its own instead of being
        // joined into its parent.
        walk(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("MainActivity screen:\n" + lines.joinToString("\n"))
    }
}
