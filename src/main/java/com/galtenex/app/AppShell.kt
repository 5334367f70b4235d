/*
 * Runs the whole app UI from a set of remembered MutableState holders, seeded once from
 * SessionStore. While no user profile is loaded, only SignInScreen composes. It receives those
 * same holders, so when a sign-in routine fills user, the next recomposition switches to the main
 * surface. The main surface gets one callback per action, and each builds an ApiClient from the
 * current apiUrl and token. The results are written back into events, user or message, which all
 * screens read. A separate sheet state, filled through openMemberSheet, lays a member bottom sheet
 * over the scaffold, and logout clears the session holders to return to sign-in.
 */
package com.galtenex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Haelt den Zustand der App: Sitzung aus dem SessionStore, Anmeldung solange kein Nutzer geladen
// ist, danach MainSurfaceContent mit allen Aktionen, Navigation und Mitglieder-Blatt.
@Composable
internal fun AppShell() {
    val context = LocalContext.current
    // Remembered so a single SessionStore serves every recomposition and all callbacks below.
    val store = remember { SessionStore(context) }
    val scope = rememberCoroutineScope()
    // Server address, token and language are read from the store only on first composition;
    // afterwards the store is written explicitly next to each state change.
    val apiUrl = remember { mutableStateOf(store.apiUrl()) }
    val token = remember { mutableStateOf(store.token()) }
    val language = remember { mutableStateOf(store.language()) }
    val user = remember { mutableStateOf<UserProfile?>(null) }
    val events = remember { mutableStateOf(emptyList<CyprusEvent>()) }
    val selected = remember { mutableStateOf(Section.Discover) }
    val message = remember { mutableStateOf("") }
    // Starts true only when a stored token exists, because the resume effect below will run and
    // clear it; without a token the sign-in buttons are enabled at once.
    val loading = remember { mutableStateOf(token.value.isNotBlank()) }
    val latestVersion = remember { mutableStateOf<AppVersion?>(null) }
    // Both are passed down to the main surface; setting them to null closes any open tile detail
    // or sheet, which navigation and logout rely on.
    val detailState = remember { mutableStateOf<TileDetail?>(null) }
    val appSheetState = remember { mutableStateOf<AppSheetContent?>(null) }

    // A stored token resumes the session.
    LaunchedEffect(Unit) {
        // Without a stored token there is nothing to resume, and loading already started false.
        if (token.value.isBlank()) return@LaunchedEffect
        try {
            // authedApi reads apiUrl and token at the moment of the call, so it uses the stored
            // values.
            val api = authedApi(apiUrl, token)
            user.value = api.me()
            // Profile and events load one after the other; if me() throws, user stays null and the
            // sign-in screen shows the message instead.
            events.value = api.events()
        } catch (e: Exception) {
            message.value = "Sitzung konnte nicht geladen werden: ${e.message}"
        } finally {
            // Runs on success and failure alike, so the sign-in buttons never stay disabled after
            // a resume attempt.
            loading.value = false
        }
    }

    val current = user.value
    // Early return: while signed out, nothing below composes, so the version check and scaffold
    // start only after a profile is present.
    if (current == null) {
        SignInScreen(store, scope, apiUrl, token, user, language, events, selected, message, loading)
        return
    }
    // Keyed on the server address, so a changed address fetches the latest version again; any
    // error leaves null, which hides the banner.
    LaunchedEffect(apiUrl.value) {
        latestVersion.value = try {
            // Built without the token: the version check does not depend on the session.
            ApiClient(apiUrl.value).latestVersion()
        } catch (e: Exception) {
            null
        }
    }
    val lang = language.value
    Scaffold(bottomBar = {
        NavigationBar {
            // The bar shows Section.entries in declaration order; a tap clears detailState first
            // so a detail opened in one section does not carry over to another.
            Section.entries.forEach { section ->
                NavigationBarItem(
                    selected = selected.value == section,
                    onClick = {
                        detailState.value = null
                        selected.value = section
                    },
                    icon = { Icon(sectionIcon(section), contentDescription = null) },
                    label = { Text(sectionLabel(section, lang), maxLines = 1, fontSize = 8.5.sp) }
                )
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding)) {
            // A missing version counts as 0, so the banner appears only when the server's
            // versionCode is higher, e.g. server 42 against installed 41 shows it, 41 against 41
            // does not.
            MainSurfaceContent(
                showUpdateBanner = (latestVersion.value?.versionCode ?: 0) > BuildConfig.VERSION_CODE,
                latestVersion = latestVersion.value,
                language = lang,
                onOpenUpdate = { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                user = current,
                onSaveTileInput = { d, note, city, date, wish, onDone ->
                    scope.launch { saveTileInputAndReport(d, note, city, date, wish, onDone, apiUrl, token) }
                },
                onUpdateEvent = { e, title, desc, city, venue, startsAt, category, max, visibility, details, gender, age, delta, onDone ->
                    scope.launch {
                        // The states are passed through so the helper can reload events and set
                        // the message itself after the update.
                        saveEventUpdate(e, title, desc, city, venue, startsAt, category, max, visibility, details, gender, age, delta, onDone, apiUrl, token, events, message)
                    }
                },
                onDeleteEvent = { e, onDone -> scope.launch { deleteEventAndNotify(e, onDone, apiUrl, token, events, message) } },
                onJoinEvent = { e, onDone -> scope.launch { joinEventAndRefresh(e, onDone, apiUrl, token, events, message) } },
                onLeaveEvent = { e, onDone -> scope.launch { leaveEventAndRefresh(e, onDone, apiUrl, token, events, message) } },
                onCheckInEvent = { e, onDone -> scope.launch { checkInEvent(e, onDone, apiUrl, token, events, user, message) } },
                onCreateReport = { eventId, userId, reason, details -> CreateReportRequest(apiUrl, token)(eventId, userId, reason, details) },
                onSelect = { selected.value = it },
                selected = selected.value,
                events = events.value,
                message = message.value,
                onRefresh = {
                    scope.launch {
                        // Reloads the full list with the current token; success also clears any
                        // earlier error message.
                        try {
                            events.value = authedApi(apiUrl, token).events()
                            message.value = ""
                        } catch (e: Exception) {
                            // On failure the previous list stays in place and only the message
                            // changes.
                            message.value = "Events konnten nicht geladen werden: ${e.message}"
                        }
                    }
                },
                onCreateEvent = { title, desc, city, venue, startsAt, category, lat, lng, max, visibility, details, gender, age, delta, inviteeName, inviteeEmail, onDone ->
                    scope.launch {
                        // The invitee fields go along so creation and invitation happen in one
                        // coroutine, in that order.
                        createEventAndInvite(title, desc, city, venue, startsAt, category, lat, lng, max, visibility, details, gender, age, delta, inviteeName, inviteeEmail, onDone, apiUrl, token, events, message)
                    }
                },
                onFavoriteEvent = { FavoriteEventRequest(apiUrl, token, events)(it) },
                onUnfavoriteEvent = { UnfavoriteEventRequest(apiUrl, token, events)(it) },
                onLoadMembers = { loadMembers(apiUrl, token) },
                onLoadFavoriteMembers = { loadFavoriteMembers(apiUrl, token) },
                onFavoriteMember = { favoriteUser(it, apiUrl, token) },
                onUnfavoriteMember = { UnfavoriteUserRequest(apiUrl, token)(it) },
                onLoadKnownPeople = { loadKnownPeople(apiUrl, token) },
                onLoadChats = { ChatsLoader(apiUrl, token).load() },
                onCreateDirectChat = { DirectChatCreator(apiUrl, token).create(it) },
                onCreateGroupChat = { title, ids -> GroupChatCreator(apiUrl, token).create(title, ids) },
                onLoadMessages = { MessagesLoader(apiUrl, token).load(it) },
                onSendMessage = { chatId, body -> MessageSender(apiUrl, token).send(chatId, body) },
                onLoadGroups = { LoadGroupsRequest(apiUrl, token)() },
                onCreateGroup = { title, desc, city, category, visibility -> CreateGroupRequest(apiUrl, token)(title, desc, city, category, visibility) },
                onJoinGroup = { JoinGroupRequest(apiUrl, token)(it) },
                onLeaveGroup = { LeaveGroupRequest(apiUrl, token)(it) },
                onLogout = {
                    // Server address and language stay stored; only the session ends.
                    store.clearToken()
                    token.value = ""
                    user.value = null
                    events.value = emptyList()
                    selected.value = Section.Discover
                    detailState.value = null
                    appSheetState.value = null
                    message.value = ""
                },
                onLanguageChange = { choice ->
                    language.value = sanitizeLanguage(choice)
                    store.saveLanguage(language.value)
                    scope.launch {
                        // The language is already applied and stored locally before this request,
                        // so the UI switches at once; the server reply then replaces the whole
                        // user profile.
                        try {
                            user.value = authedApi(apiUrl, token).updateLanguage(language.value)
                        } catch (e: Exception) {
                            // On failure the local choice stays in effect even though the server
                            // kept the old one.
                            message.value = "Sprache konnte nicht gespeichert werden: ${e.message}"
                        }
                    }
                },
                onSaveProfile = { name, city, type, bio, avatarUrl, preferred ->
                    authedApi(apiUrl, token).updateProfile(name, city, type, bio, avatarUrl, preferred).also { user.value = it }
                },
                onPreparePayment = { tier -> scope.launch { startPremiumPayment(tier, apiUrl, token, user, message) } },
                onPreparePush = { registerPushToken(store, apiUrl, token) },
                onLoadNotifications = { loadNotificationSettings(apiUrl, token) },
                onSaveNotifications = { saveNotificationSettings(it, apiUrl, token) },
                onLoadNotificationFeed = { loadNotifications(apiUrl, token) },
                onMarkNotificationRead = { markNotificationRead(it, apiUrl, token) },
                onCreateTestNotification = { createTestNotification(apiUrl, token) },
                onShowLocalNotifications = { items, pushEnabled -> showLocalNotifications(context, store, items, pushEnabled, lang) },
                onLoadPrivacy = { privacySettings(apiUrl, token) },
                onSavePrivacy = { savePrivacySettings(it, apiUrl, token) },
                onCreateDataRequest = { type, details -> createDataRequest(type, details, apiUrl, token) },
                onCreateSupportTicket = { category, subject, body -> createSupportTicket(category, subject, body, apiUrl, token) },
                onCreateBillingCheckout = { provider, tier -> createBillingCheckout(provider, tier, apiUrl, token) },
                onLoadBillingReceipts = { billingReceipts(apiUrl, token) },
                onUploadAvatar = { requestAvatarUpload(it, apiUrl, token) },
                onLoadProfileRequests = { profileRequests(apiUrl, token) },
                onLoadAdminStats = { loadAdminStats(apiUrl, token) },
                detailState = detailState,
                appSheetState = appSheetState
            )
        }
    }
    // Composed after the Scaffold so the sheet lies over all sections; null shows nothing.
    when (val sheet = appSheetState.value) {
        is AppSheetContent.Member -> MemberSheet(sheet, lang, appSheetState)
        null -> Unit
    }
}

// Creates the event with its 14 values, invites when a name or e-mail is given, and puts the new
// event first in the refreshed list; a failure reaches onDone without an event.
private suspend fun createEventAndInvite(
    title: String, description: String, city: String, venue: String, startsAt: String, category: String,
    latitude: Double, longitude: Double, maxParticipants: Int, visibility: String, participantDetails: String,
    genderRestriction: String, ageRecommendation: Int, ageDelta: Int, inviteeName: String, inviteeEmail: String,
    onDone: (CyprusEvent?, String) -> Unit,
    apiUrl: MutableState<String>, token: MutableState<String>,
    events: MutableState<List<CyprusEvent>>, message: MutableState<String>,
) {
    // A single catch covers creation, invitation and reload, so onDone gets null whichever of
    // these steps throws.
    try {
        val api = authedApi(apiUrl, token)
        val created = api.createEvent(
            title, description, city, venue, startsAt, category, latitude, longitude,
            maxParticipants, visibility, participantDetails, genderRestriction, ageRecommendation, ageDelta
        )
        // Either field alone is enough to send an invitation; both blank skips it.
        val invite = inviteeName.isNotBlank() || inviteeEmail.isNotBlank()
        if (invite) api.inviteToEvent(created.id, inviteeName, inviteeEmail)
        val all = api.events()
        // Prefers the server's copy from the reloaded list and falls back to the object returned
        // by createEvent if the list lacks it.
        val fresh = all.firstOrNull { it.id == created.id } ?: created
        // Moves the new event to the front without duplicating it, e.g. new id 7 with server order
        // [3, 7, 5] gives [7, 3, 5].
        events.value = listOf(fresh) + all.filterNot { it.id == created.id }
        // The message names the invitation only when one was actually requested.
        val info = if (invite) "Event erstellt. Einladung verschickt." else "Event erstellt."
        message.value = info
        onDone(fresh, info)
    } catch (e: Exception) {
        val info = "Event konnte nicht erstellt werden: ${e.message}"
        message.value = info
        onDone(null, info)
    }
}

// Sign-in stand-in of Google or Apple: keeps token, user, language and session as loginUser does.
private suspend fun socialSignIn(
    provider: String, name: String, city: String, profileType: String, store: SessionStore,
    apiUrl: MutableState<String>, token: MutableState<String>, user: MutableState<UserProfile?>,
    language: MutableState<String>, events: MutableState<List<CyprusEvent>>,
    message: MutableState<String>, loading: MutableState<Boolean>,
) {
    try {
        // The returned pair holds the token first and the profile second.
        val session = ApiClient(apiUrl.value).socialLogin(provider, name, city, profileType, language.value)
        token.value = session.first
        // Setting user is what makes AppShell leave the sign-in screen on the next recomposition.
        user.value = session.second
        // The server's preferred language wins; a blank one keeps the current choice, and
        // sanitizeLanguage turns e.g. " EN " into "en" and anything unsupported into "de".
        language.value = sanitizeLanguage(session.second.preferredLanguage.ifBlank { language.value })
        store.saveLanguage(language.value)
        // Token and server address are persisted together so the resume effect in AppShell can
        // restore the session on the next start.
        store.save(token.value, apiUrl.value)
        // Nested so a failed event load only sets a message and does not undo the completed login.
        try {
            events.value = ApiClient(apiUrl.value, session.first).events()
            message.value = ""
        } catch (error: Exception) {
            message.value = "Events konnten nicht geladen werden: ${error.message}"
        }
    } catch (error: Exception) {
        message.value = "Login fehlgeschlagen: ${error.message}"
    } finally {
        // The caller set loading to true before launching; this clears it on every outcome.
        loading.value = false
    }
}

// Posts unread items not shown before, only while push is enabled; remembers them newest first.
private fun showLocalNotifications(context: Context, store: SessionStore, items: List<NotificationItem>, pushEnabled: Boolean, language: String) {
    val manager = NotificationManagerCompat.from(context)
    // Nothing is posted when push is off in the app's settings or notifications are blocked for
    // the app in the system.
    if (!pushEnabled || !manager.areNotificationsEnabled()) return
    val known = store.notifiedNotificationIds()
    // Only unread items (blank readAt) whose ids were not posted before are shown, so repeated
    // feed loads do not notify twice.
    val fresh = items.filter { it.readAt.isBlank() && it.id !in known }
    if (fresh.isEmpty()) return
    // The same channel id is used every time, so Android keeps one channel and takes the name in
    // the current language.
    manager.createNotificationChannel(
        NotificationChannelCompat.Builder("signals", NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(tx(language, "Mitteilungen", "Notifications", "Ειδοποιήσεις", "Уведомления", "通知"))
            .build()
    )
    // Each notification id derives from the item's id, so posting the same item again replaces its
    // notification rather than adding one.
    fresh.forEach { item ->
        manager.notify(
            item.id.hashCode(),
            NotificationCompat.Builder(context, "signals")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(item.title)
                .setContentText(item.body)
                .setAutoCancel(true)
                .build()
        )
    }
    // The new ids come first in the set, followed by the ids already known.
    store.rememberNotifiedNotificationIds(fresh.map { it.id }.toSet() + known)
}

/**
 * Sign-in and registration form that writes into AppShell's state holders; success is signalled
 * only by the routines filling user, which removes this screen. The server address field saves on
 * every keystroke. Email and password login, registration and social sign-in all set loading
 * before launching, and that disables every button until the routine finishes.
 */
@Composable
private fun SignInScreen(
    store: SessionStore, scope: CoroutineScope, apiUrl: MutableState<String>, token: MutableState<String>,
    user: MutableState<UserProfile?>, language: MutableState<String>, events: MutableState<List<CyprusEvent>>,
    selected: MutableState<Section>, message: MutableState<String>, loading: MutableState<Boolean>,
) {
    val lang = language.value
    // A local copy of the address, so the field shows exactly what is typed even if the store
    // normalizes it.
    var server by remember { mutableStateOf(apiUrl.value) }
    // The email is prefilled only when remember-login was switched on at the last sign-in.
    var email by remember { mutableStateOf(if (store.rememberLoginEnabled()) store.rememberedLogin() else "") }
    var password by remember { mutableStateOf("") }
    var rememberLogin by remember { mutableStateOf(store.rememberLoginEnabled()) }
    var register by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // City and profile type have defaults because social sign-in sends them even when the
    // registration fields were never shown.
    var city by remember { mutableStateOf("Limassol") }
    var profileType by remember { mutableStateOf("expat") }
    // Sets loading before launching, so both social buttons are disabled at once rather than after
    // the coroutine starts.
    val social: (String) -> Unit = { provider ->
        loading.value = true
        scope.launch { socialSignIn(provider, name, city, profileType, store, apiUrl, token, user, language, events, message, loading) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(stringResource(R.string.app_name), fontSize = 26.sp, fontWeight = FontWeight.Bold, color = GreekBlue)
        GlassTextField(tx(lang, "Server-Adresse", "Server address", "Διεύθυνση διακομιστή", "Адрес сервера", "服务器地址"), server) {
            server = it
            // Each change is stored immediately and apiUrl is read back from the store, so apiUrl
            // holds the stored form of the address and not necessarily the raw input.
            store.saveApiUrl(it)
            apiUrl.value = store.apiUrl()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) {
                // Both mode buttons share a row with equal weight; exactly one is selected,
                // depending on register.
                ModeButton(tx(lang, "Anmeldung", "Sign-in", "Σύνδεση", "Вход", "登录"), !register) { register = false }
            }
            Box(Modifier.weight(1f)) {
                ModeButton(tx(lang, "Neues Konto", "New account", "Νέος λογαριασμός", "Новый аккаунт", "新账户"), register) { register = true }
            }
        }
        GlassTextField(t(lang, "email"), email) { email = it }
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(tx(lang, "Passwort", "Password", "Κωδικός", "Пароль", "密码")) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        if (register) {
            GlassTextField(t(lang, "name"), name) { name = it }
            GlassTextField(t(lang, "city"), city) { city = it }
            GlassTextField(tx(lang, "Profiltyp", "Profile type", "Τύπος προφίλ", "Тип профиля", "资料类型"), profileType) { profileType = it }
        } else {
            // Remember-login is offered only in sign-in mode; registration passes no such flag.
            PreferenceRow(
                tx(lang, "Login merken", "Remember login", "Απομνημόνευση σύνδεσης", "Запомнить логин", "记住登录"),
                tx(lang, "E-Mail beim naechsten Start eintragen", "Fill in the e-mail next time", "Συμπλήρωση e-mail την επόμενη φορά", "Подставить e-mail при следующем входе", "下次自动填写邮箱"),
                rememberLogin
            ) { rememberLogin = it }
        }
        Button(
            onClick = {
                loading.value = true
                scope.launch {
                    // The same button runs either registration or login, depending on the selected
                    // mode; in both cases the current field values are passed in.
                    if (register) {
                        RegisterAction(email, password, name, city, profileType, store, apiUrl, language, token, user, events, selected, message, loading).run()
                    } else {
                        loginUser(email, password, store, rememberLogin, apiUrl, token, user, language, events, message, loading)
                    }
                }
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White)
        ) {
            Text(
                if (register) tx(lang, "Registrieren", "Register", "Εγγραφή", "Зарегистрироваться", "注册")
                else tx(lang, "Anmelden", "Sign in", "Σύνδεση τώρα", "Войти", "立即登录")
            )
        }
        OutlinedButton(onClick = { social("google") }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) {
            Text(tx(lang, "Mit Google anmelden", "Continue with Google", "Σύνδεση με Google", "Войти через Google", "使用 Google 登录"))
        }
        OutlinedButton(onClick = { social("apple") }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) {
            Text(tx(lang, "Mit Apple anmelden", "Continue with Apple", "Σύνδεση με Apple", "Войти через Apple", "使用 Apple 登录"))
        }
        if (loading.value) Text(tx(lang, "Bitte warten...", "Please wait...", "Παρακαλώ περιμένετε...", "Подождите...", "请稍候..."), color = GreekSubtle)
        // Errors from resume, login, registration and social sign-in all end up in this one
        // message.
        if (message.value.isNotBlank()) Text(message.value, color = GreekDanger)
    }
}

/**
 * The when has no else branch, so adding a Section forces a new entry here and in sectionLabel.
 */
private fun sectionIcon(section: Section): ImageVector = when (section) {
    Section.Discover -> Icons.Default.Home
    Section.Events -> Icons.Default.DateRange
    Section.Map -> Icons.Default.LocationOn
    Section.People -> Icons.Default.Person
    Section.Messages -> Icons.Default.Email
    Section.Profile -> Icons.Default.AccountCircle
}

private fun sectionLabel(section: Section, language: String): String = when (section) {
    Section.Discover -> tx(language, "Entdecken", "Discover", "Ανακάλυψη", "Обзор", "发现")
    Section.Events -> tx(language, "Events", "Events", "Εκδηλώσεις", "События", "活动")
    Section.Map -> tx(language, "Karte", "Map", "Χάρτης", "Карта", "地图")
    Section.People -> tx(language, "Leute", "People", "Άτομα", "Люди", "用户")
    Section.Messages -> tx(language, "Nachrichten", "Messages", "Μηνύματα", "Сообщения", "消息")
    // Short labels keep all six fitting into the small bar font set in AppShell.
    Section.Profile -> tx(language, "Profil", "Profile", "Προφίλ", "Профиль", "我的")
}

/**
 * Lets screens below AppShell open the member sheet by storing the member and both actions in the
 * shared sheet state; AppShell then composes MemberSheet for it.
 */
internal fun openMemberSheet(
    appSheetState: MutableState<AppSheetContent?>,
    member: MemberProfile,
    favorite: Boolean,
    onMessage: () -> Unit,
    onFavorite: () -> Unit,
) {
    appSheetState.value = AppSheetContent.Member(member, favorite, onMessage, onFavorite)
}

/**
 * Bottom sheet for one member, driven entirely by the Member value in appSheetState; every way of
 * closing it sets that state to null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MemberSheet(sheet: AppSheetContent.Member, language: String, appSheetState: MutableState<AppSheetContent?>) {
    ModalBottomSheet(onDismissRequest = { appSheetState.value = null }) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Avatar(name = sheet.member.displayName, avatarUrl = sheet.member.avatarUrl)
                Column {
                    Text(sheet.member.displayName, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = GreekText)
                    Text("${sheet.member.profileType} · ${sheet.member.city}", color = GreekSubtle)
                }
            }
            // Closes the sheet before calling onMessage, so the action's own navigation is not
            // covered by the sheet.
            Button(
                onClick = {
                    appSheetState.value = null
                    sheet.onMessage()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White)
            ) { Text(tx(language, "Nachricht", "Message", "Μήνυμα", "Написать", "发消息")) }
            // After onFavorite, the sheet stores a copy with the flag flipped, so the label
            // switches at once without reloading the member.
            OutlinedButton(
                onClick = {
                    sheet.onFavorite()
                    appSheetState.value = sheet.copy(favorite = !sheet.favorite)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    if (sheet.favorite) tx(language, "Favorit entfernen", "Remove favourite", "Αφαίρεση αγαπημένου", "Убрать из избранного", "取消收藏")
                    else tx(language, "Als Favorit merken", "Add to favourites", "Προσθήκη στα αγαπημένα", "В избранное", "收藏")
                )
            }
            TextButton(onClick = { appSheetState.value = null }, modifier = Modifier.fillMaxWidth()) {
                Text(tx(language, "Schliessen", "Close", "Κλείσιμο", "Закрыть", "关闭"))
            }
        }
    }
}

// Compact hint above the content when the server offers a newer version.
@Composable
internal fun CompactUpdateBanner(latestVersion: AppVersion, language: String, onUpdate: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(GreekBlue.copy(alpha = 0.12f)).padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            tx(
                language,
                "Neue Version ${latestVersion.versionName} verfuegbar",
                "New version ${latestVersion.versionName} available",
                "Νέα έκδοση ${latestVersion.versionName} διαθέσιμη",
                "Доступна версия ${latestVersion.versionName}",
                "新版本 ${latestVersion.versionName} 可用"
            ),
            modifier = Modifier.weight(1f),
            color = GreekText,
            fontSize = 13.sp
        )
        // Hands over the download address; in AppShell this opens it with an ACTION_VIEW intent.
        TextButton(onClick = { onUpdate(latestVersion.apkUrl) }) {
            Text(tx(language, "Aktualisieren", "Update", "Ενημέρωση", "Обновить", "更新"), color = GreekBlue)
        }
    }
}
