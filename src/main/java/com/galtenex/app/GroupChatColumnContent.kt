/*
 * Renders a group-chat creation panel inside a Column: a name field, a tappable list of candidate
 * members that toggles their ids in a selection set, and a create button. All state lives in
 * MutableState holders passed in, so the caller owns it and sees every change. The button launches
 * a coroutine that creates the chat, then reloads the chat list, selects the new chat, sets a
 * status text and loads its messages, in that order. Any exception from these steps ends up as the
 * status text.
 */
package com.galtenex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; every value the panel shows or changes comes from the constructor.
 */
internal class GroupChatColumnContent(
    val language: String,
    val groupCandidates: List<MemberProfile>,
    val scope: CoroutineScope,
    val onCreateGroupChat: suspend (String, List<String>) -> ChatSummary,
    val onLoadChats: suspend () -> List<ChatSummary>,
    val onLoadMessages: suspend (String) -> List<ChatMessage>,
    val groupTitle: MutableState<String>,
    val selectedMembers: MutableState<Set<String>>,
    val chats: MutableState<List<ChatSummary>>,
    val selectedChat: MutableState<ChatSummary?>,
    val status: MutableState<String>,
    val messages: MutableState<List<ChatMessage>>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(tx(language, "Gruppenchat", "Group chat", "Ομαδικό chat", "Групповой чат", "群聊"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        GlassTextField(tx(language, "Gruppenname", "Group name", "Όνομα ομάδας", "Название группы", "群组名称"), groupTitle.value, { groupTitle.value = it })
        Spacer(Modifier.height(8.dp))
        Text(tx(language, "Mitglieder auswaehlen", "Select members", "Επίλεξε μέλη", "Выберите участников", "选择成员"), color = GreekSubtle)
        // Only the first twelve candidates are listed, so members further down the list cannot be
        // picked here.
        groupCandidates.take(12).forEach { item ->
            val selected = selectedMembers.value.contains(item.id)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { selectedMembers.value = if (selected) selectedMembers.value - item.id else selectedMembers.value + item.id }
                    .background(if (selected) GreekBlue.copy(alpha = 0.12f) else Color.Transparent)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(item.displayName, item.avatarUrl)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.displayName, fontWeight = FontWeight.SemiBold)
                    Text("${item.profileType} - ${item.city}", color = GreekSubtle, fontSize = 12.sp)
                }
                Badge(if (selected) tx(language, "Dabei", "Added", "Μέσα", "Добавлен", "已加入") else "Plus")
            }
        }
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                scope.launch {
                    // All four steps run inside one runCatching. If onLoadChats or onLoadMessages
                    // throws after creation succeeded, the status shows the error even though the
                    // chat exists, and any later step is skipped.
                    val ok = runCatching {
                        onCreateGroupChat(groupTitle.value, selectedMembers.value.toList())
                            .also {
                                chats.value = onLoadChats()
                                selectedChat.value = it
                                status.value = tx(language, "Gruppenchat erstellt", "Group chat created", "Το ομαδικό chat δημιουργήθηκε", "Групповой чат создан", "群聊已创建")
                                messages.value = onLoadMessages(it.id)
                            }
                    }
                    // An exception without a message falls back to the translated generic error
                    // word.
                    if (ok.isFailure) status.value = ok.exceptionOrNull()?.message ?: tx(language, "Fehler", "Error", "Σφάλμα", "Ошибка", "错误")
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedMembers.value.isNotEmpty(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White)
        ) { Text(tx(language, "Gruppenchat erstellen", "Create group chat", "Δημιουργία ομαδικού chat", "Создать групповой чат", "创建群聊")) }
    }
}
