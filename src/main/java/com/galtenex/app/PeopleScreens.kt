/*
 * Builds the People and Messages screens, which share one member-list holder: rememberPeopleLists
 * creates a PeopleLists once per screen and loads members and favourites when it enters
 * composition. Every favourite toggle calls the server and then reloads both lists, so the stars
 * always follow the server. Failures never reach the UI as exceptions; each suspend call writes
 * its message, or the localised "error" text, into a status state that the screen shows.
 * DiscoverScreen also loads groups, swaps a joined or left group in by id and shares its form
 * states with CommunityFormColumn. ChatScreen keeps the chat list, the open chat and its messages,
 * and merges favourites, known people and members into one contact list.
 */
package com.galtenex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Members and favourites of one screen; a toggle reloads both lists.
private class PeopleLists(
    val onLoadMembers: suspend () -> List<MemberProfile>,
    val onLoadFavoriteMembers: suspend () -> List<MemberProfile>,
    val onFavoriteMember: suspend (String) -> MemberProfile,
    val onUnfavoriteMember: suspend (String) -> String,
    val status: MutableState<String>,
    val language: String
) {
    /**
     * Both lists start empty and are replaced as a whole by reload; the screens derive favourite
     * ids and the filtered member list from them on every recomposition.
     */
    val members = mutableStateOf(emptyList<MemberProfile>())
    val favorites = mutableStateOf(emptyList<MemberProfile>())

    /**
     * Linear scan of the loaded favourites; before the first reload finishes, every id counts as
     * not favourite.
     */
    fun isFavorite(id: String) = favorites.value.any { it.id == id }

    suspend fun reload() {
        // Both loads share one runCatching, so if members fail the favourites are not fetched and
        // keep their old value, while a favourites failure leaves members already updated.
        runCatching {
            members.value = onLoadMembers()
            favorites.value = onLoadFavoriteMembers()
        }.onFailure { status.value = it.message ?: t(language, "error") }
    }

    // Reads the current lists, so a sheet opened earlier still toggles the right way.
    suspend fun toggle(id: String) {
        // The returned profile or id string is ignored, because reload fetches the current state
        // from the server right afterwards.
        runCatching { if (isFavorite(id)) onUnfavoriteMember(id) else onFavoriteMember(id) }
            .onFailure { status.value = it.message ?: t(language, "error") }
        // Runs even after a failed toggle, so the lists and stars match the server after every
        // attempt.
        reload()
    }
}

/**
 * remember has no keys, so the holder keeps the callbacks, status and language from the first
 * composition, and LaunchedEffect(Unit) runs reload once each time the screen enters composition.
 */
@Composable
private fun rememberPeopleLists(
    onLoadMembers: suspend () -> List<MemberProfile>,
    onLoadFavoriteMembers: suspend () -> List<MemberProfile>,
    onFavoriteMember: suspend (String) -> MemberProfile,
    onUnfavoriteMember: suspend (String) -> String,
    status: MutableState<String>,
    language: String
): PeopleLists = remember { PeopleLists(onLoadMembers, onLoadFavoriteMembers, onFavoriteMember, onUnfavoriteMember, status, language) }
    .also { LaunchedEffect(Unit) { it.reload() } }

@Composable
private fun MemberRow(member: MemberProfile, language: String, onClick: () -> Unit, action: @Composable () -> Unit) {
    // The whole row opens the member; the action slot is drawn at the row's end, after the
    // optional verified badge.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(member.displayName, member.avatarUrl)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(member.displayName, fontWeight = FontWeight.SemiBold)
            // Subtitle joins type, city and score with dashes, e.g. city Athens and trustScore 87
            // give "... - Athens - Trust 87" in English.
            Text("${member.profileType} - ${member.city} - ${tx(language, "Trust", "Trust", "Εμπιστοσύνη", "Доверие", "信任")} ${member.trustScore}", color = GreekSubtle, fontSize = 12.sp)
        }
        if (member.verified) Badge(tx(language, "Verifiziert", "Verified", "Επαληθευμένο", "Проверен", "已验证"))
        action()
    }
}

// Section.People: favourites, members and the groups with their create form.
@Composable
internal fun DiscoverScreen(
    user: UserProfile,
    language: String,
    onLoadMembers: suspend () -> List<MemberProfile>,
    onLoadFavoriteMembers: suspend () -> List<MemberProfile>,
    onFavoriteMember: suspend (String) -> MemberProfile,
    onUnfavoriteMember: suspend (String) -> String,
    onLoadGroups: suspend () -> List<CommunityGroup>,
    onCreateGroup: suspend (String, String, String, String, String) -> CommunityGroup,
    onJoinGroup: suspend (String) -> CommunityGroup,
    onLeaveGroup: suspend (String) -> CommunityGroup,
    onOpenTile: (TileDetail) -> Unit,
    onOpenMember: (MemberProfile, Boolean, () -> Unit) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Errors from the member lists appear in red at the top; group and form results use
    // groupStatus instead.
    val status = remember { mutableStateOf("") }
    val people = rememberPeopleLists(onLoadMembers, onLoadFavoriteMembers, onFavoriteMember, onUnfavoriteMember, status, language)
    val groups = remember { mutableStateOf(emptyList<CommunityGroup>()) }
    val groupStatus = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Seeded once from the user's city; remember without a key keeps this value even if user
    // changes later.
    val city = remember { mutableStateOf(user.city) }
    // Defaults for a new group: category "Community", public visibility.
    val category = remember { mutableStateOf("Community") }
    val visibility = remember { mutableStateOf("public") }
    // Shared with the form; createCommunityGroup resets it to false after success and after
    // failure.
    val saving = remember { mutableStateOf(false) }
    // Groups load once and separately from the member lists, so a failing group load only shows in
    // groupStatus.
    LaunchedEffect(Unit) {
        runCatching { groups.value = onLoadGroups() }.onFailure { groupStatus.value = it.message ?: t(language, "error") }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (status.value.isNotBlank()) Text(status.value, color = GreekDanger)
        // Recomputed on every recomposition; it excludes favourites from the members card and
        // picks the filled or empty star.
        val favoriteIds = people.favorites.value.map { it.id }.toSet()
        // Removes the user and every favourite, so no one appears in both cards.
        val others = people.members.value.filter { it.id != user.id && it.id !in favoriteIds }
        // Pairs each heading with its list so both cards share one layout; an empty list shows a
        // dash.
        listOf(
            tx(language, "Favoriten", "Favorites", "Αγαπημένα", "Избранное", "收藏") to people.favorites.value,
            tx(language, "Mitglieder", "Members", "Μέλη", "Участники", "成员列表") to others
        ).forEach { (heading, list) ->
            GlassCard {
                Text(heading, fontWeight = FontWeight.Bold)
                if (list.isEmpty()) Text("-", color = GreekMuted)
                list.forEach { member ->
                    val favorite = member.id in favoriteIds
                    // favorite above is captured at composition and handed to the sheet as is,
                    // while toggle decides the direction again when it runs; "; Unit" makes the
                    // lambda () -> Unit instead of returning the Job, so it fits onClick and the
                    // sheet's parameter.
                    val toggle = { scope.launch { people.toggle(member.id) }; Unit }
                    MemberRow(member, language, { onOpenMember(member, favorite, toggle) }) {
                        TextButton(onClick = toggle) { Text(if (favorite) "★" else "☆", color = GreekBlue, fontSize = 20.sp) }
                    }
                }
            }
        }
        GlassCard {
            Text(tx(language, "Gruppen", "Groups", "Ομάδες", "Группы", "群组"), fontWeight = FontWeight.Bold)
            groups.value.forEach { group ->
                GroupRow(group, language) {
                    scope.launch {
                        // Join or leave is chosen from userStatus; only the group returned on
                        // success replaces the entry with the same id, so badge and button flip
                        // after the server answers.
                        runCatching { if (group.joined()) onLeaveGroup(group.id) else onJoinGroup(group.id) }
                            .onSuccess { updated -> groups.value = groups.value.map { if (it.id == updated.id) updated else it } }
                            .onFailure { groupStatus.value = it.message ?: t(language, "error") }
                    }
                }
            }
        }
        GlassCard {
            // The screen's own state holders go to the form, so the form and this screen read and
            // update the same title, city, groups, status and saving values.
            CommunityFormColumn(language, scope, onCreateGroup, user, groups, groupStatus, title, description, city, category, visibility, saving)
            if (groupStatus.value.isNotBlank()) Text(groupStatus.value, color = GreekSubtle)
        }
    }
}

/**
 * Any non-blank userStatus counts as joined, whatever its value.
 */
private fun CommunityGroup.joined() = userStatus.isNotBlank()

@Composable
private fun GroupRow(group: CommunityGroup, language: String, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(group.title, fontWeight = FontWeight.SemiBold)
            // Reads e.g. "Athens - Members: 12" in English.
            Text(
                "${group.city} - " + tx(language, "Mitglieder", "Members", "Μέλη", "Участники", "成员") + ": ${group.memberCount}",
                color = GreekSubtle,
                fontSize = 12.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Badge(visibilityLabel(group.visibility, language))
                // Badge and button both follow joined(), so a row shows either "Member" with
                // "Leave" or "Not joined" with "Join".
                Badge(
                    if (group.joined()) tx(language, "Mitglied", "Member", "Μέλος", "Участник", "已加入")
                    else tx(language, "Nicht dabei", "Not joined", "Δεν συμμετέχεις", "Не участвуете", "未加入")
                )
            }
        }
        OutlinedButton(onClick = onToggle) {
            Text(
                if (group.joined()) tx(language, "Verlassen", "Leave", "Αποχώρηση", "Выйти", "退出")
                else tx(language, "Beitreten", "Join", "Συμμετοχή", "Вступить", "加入")
            )
        }
    }
}

/** Creates the group from the form's current values; the user's city fills a blank city. */
internal suspend fun createCommunityGroup(
    onCreateGroup: suspend (String, String, String, String, String) -> CommunityGroup,
    language: String,
    title: MutableState<String>,
    description: MutableState<String>,
    city: MutableState<String>,
    user: UserProfile,
    category: MutableState<String>,
    visibility: MutableState<String>,
    groups: MutableState<List<CommunityGroup>>,
    status: MutableState<String>,
    saving: MutableState<Boolean>
) {
    runCatching {
        // Title, description, category and visibility are passed exactly as typed; only the city
        // gets a fallback.
        onCreateGroup(title.value, description.value, city.value.ifBlank { user.city }, category.value, visibility.value)
    }.onSuccess { group ->
        groups.value = listOf(group) + groups.value.filter { it.id != group.id }
        // Only title and description are cleared; city, category and visibility stay set for the
        // next group.
        title.value = ""
        description.value = ""
        status.value = tx(language, "Gruppe erstellt: ", "Group created: ", "Η ομάδα δημιουργήθηκε: ", "Группа создана: ", "群组已创建：") + group.title
    }.onFailure {
        // On failure no form field is cleared, so the user can retry with the same values.
        status.value = tx(language, "Gruppe konnte nicht erstellt werden: ", "Could not create group: ", "Η ομάδα δεν δημιουργήθηκε: ", "Не удалось создать группу: ", "无法创建群组：") + it.message
    }
    // runCatching catches every Throwable, so this reset is reached after success and failure
    // alike.
    saving.value = false
}

@Composable
fun CommunityButtonContent(language: String, saving: MutableState<Boolean>) {
    // An 18 dp white spinner replaces the label while saving is true, driven by the same flag
    // createCommunityGroup clears.
    if (saving.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    else Text(tx(language, "Gruppe speichern", "Save group", "Αποθήκευση ομάδας", "Сохранить группу", "保存群组"))
}

// Section.Messages: chats, the open chat, people to write to and the group chat form.
@Composable
internal fun ChatScreen(
    user: UserProfile,
    language: String,
    onLoadMembers: suspend () -> List<MemberProfile>,
    onLoadFavoriteMembers: suspend () -> List<MemberProfile>,
    onLoadKnownPeople: suspend () -> List<MemberProfile>,
    onFavoriteMember: suspend (String) -> MemberProfile,
    onUnfavoriteMember: suspend (String) -> String,
    onLoadChats: suspend () -> List<ChatSummary>,
    onCreateDirectChat: suspend (String) -> ChatSummary,
    onCreateGroupChat: suspend (String, List<String>) -> ChatSummary,
    onLoadMessages: suspend (String) -> List<ChatMessage>,
    onSendMessage: suspend (String, String) -> ChatMessage,
    onOpenMember: (MemberProfile, Boolean, () -> Unit, () -> Unit) -> Unit
) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    val people = rememberPeopleLists(onLoadMembers, onLoadFavoriteMembers, onFavoriteMember, onUnfavoriteMember, status, language)
    // People the user already knows, loaded separately from members and merged into contacts
    // below.
    val known = remember { mutableStateOf(emptyList<MemberProfile>()) }
    val chats = remember { mutableStateOf(emptyList<ChatSummary>()) }
    // null means no chat is open, which hides the message card.
    val selectedChat = remember { mutableStateOf<ChatSummary?>(null) }
    val messages = remember { mutableStateOf(emptyList<ChatMessage>()) }
    val draft = remember { mutableStateOf("") }
    val groupTitle = remember { mutableStateOf("") }
    // Ids chosen for a new group chat; the group chat form reads and updates this set.
    val selectedMembers = remember { mutableStateOf(emptySet<String>()) }
    // Shared error handler: each failure overwrites the status text, so only the latest error is
    // shown.
    val fail: (Throwable) -> Unit = { status.value = it.message ?: t(language, "error") }
    LaunchedEffect(Unit) {
        // Chats load before known people in one runCatching, so a failing chat load leaves known
        // people empty.
        runCatching {
            chats.value = onLoadChats()
            known.value = onLoadKnownPeople()
        }.onFailure(fail)
    }
    // The chat is selected before its messages arrive, so the card appears at once and messages
    // keeps its previous content until the load returns.
    val open: (ChatSummary) -> Unit = { chat ->
        selectedChat.value = chat
        scope.launch { runCatching { messages.value = onLoadMessages(chat.id) }.onFailure(fail) }
    }
    // Steps run in order: create the direct chat, reload the list so it appears, select it, load
    // its messages; a failure at any step skips the rest.
    val message: (MemberProfile) -> Unit = { member ->
        scope.launch {
            runCatching {
                val chat = onCreateDirectChat(member.id)
                chats.value = onLoadChats()
                selectedChat.value = chat
                messages.value = onLoadMessages(chat.id)
            }.onFailure(fail)
        }
    }
    // Favourites come first and distinctBy keeps the first occurrence, e.g. favourites [A], known
    // [B, A], members [C, B] give A, B, C; the user's own entry is removed.
    val contacts = (people.favorites.value + known.value + people.members.value).distinctBy { it.id }.filter { it.id != user.id }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (status.value.isNotBlank()) Text(status.value, color = GreekSubtle)
        GlassCard {
            Text(tx(language, "Chats", "Chats", "Συνομιλίες", "Чаты", "聊天"), fontWeight = FontWeight.Bold)
            if (chats.value.isEmpty()) Text(tx(language, "Noch keine Chats", "No chats yet", "Δεν υπάρχουν chats", "Пока нет чатов", "还没有聊天"), color = GreekMuted)
            chats.value.forEach { chat ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                        .background(if (selectedChat.value?.id == chat.id) GreekBlue.copy(alpha = 0.12f) else Color.Transparent)
                        .clickable { open(chat) }.padding(8.dp)
                ) {
                    Text(chat.title, fontWeight = FontWeight.SemiBold)
                    if (chat.lastMessage.isNotBlank()) Text(chat.lastMessage, color = GreekSubtle, fontSize = 12.sp)
                }
            }
        }
        selectedChat.value?.let { chat ->
            GlassCard {
                Text(chat.title, fontWeight = FontWeight.Bold)
                // Own messages are blue and others use the text colour, decided by comparing
                // senderId with the user.
                messages.value.forEach { Text("${it.senderName}: ${it.body}", color = if (it.senderId == user.id) GreekBlue else GreekText) }
                GlassTextField(tx(language, "Nachricht", "Message", "Μήνυμα", "Сообщение", "消息"), draft.value, { draft.value = it })
                Button(
                    onClick = {
                        scope.launch {
                            // On success the sent message is appended locally and the draft
                            // cleared; the chat list is then reloaded for its last message, and a
                            // failure of that reload is reported while the sent message stays.
                            runCatching { onSendMessage(chat.id, draft.value) }
                                .onSuccess { messages.value = messages.value + it; draft.value = ""; runCatching { chats.value = onLoadChats() }.onFailure(fail) }
                                .onFailure(fail)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = draft.value.isNotBlank(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White)
                ) { Text(tx(language, "Senden", "Send", "Αποστολή", "Отправить", "发送")) }
            }
        }
        GlassCard {
            Text(tx(language, "Kontakte", "Contacts", "Επαφές", "Контакты", "联系人"), fontWeight = FontWeight.Bold)
            contacts.forEach { member ->
                val favorite = people.isFavorite(member.id)
                // favorite is read from the current favourites on each recomposition; the sheet
                // gets two actions, writing, which starts the direct chat, and the favourite
                // toggle.
                MemberRow(member, language, {
                    onOpenMember(member, favorite, { message(member) }, { scope.launch { people.toggle(member.id) } })
                }) {
                    // Here the star only shows state; toggling a contact's favourite goes through
                    // the sheet.
                    if (favorite) Text("★", color = GreekBlue)
                    TextButton(onClick = { message(member) }) { Text(tx(language, "Schreiben", "Write", "Γράψε", "Написать", "发消息")) }
                }
            }
        }
        GlassCard {
            // The form gets the same contacts and shares the chat, selection, status and message
            // states with this screen; Content is called with it as receiver.
            with(
                GroupChatColumnContent(
                    language, contacts, scope, onCreateGroupChat, onLoadChats, onLoadMessages,
                    groupTitle, selectedMembers, chats, selectedChat, status, messages
                )
            ) { Content() }
        }
    }
}
