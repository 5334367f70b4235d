/*
 * Builds the whole profile screen as a scrolling column of cards: identity, language,
 * notifications, privacy, support, premium billing, an admin card for staff and a version footer.
 * All editable and loaded values live in remembered MutableState holders created here and handed
 * down to the section composables, which read and write them directly. Every server call arrives
 * as a suspend lambda and runs on one remembered coroutine scope. Loading starts in a
 * LaunchedEffect keyed on the user id, and the avatar picker and permission launchers are
 * registered up front. Each action writes its outcome into a per-card status string, which the
 * card shows when it is not blank.
 */
package com.galtenex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reads a picked image into the payload the avatar request sends.
private suspend fun readAvatar(context: Context, uri: Uri): AvatarUploadPayload = withContext(Dispatchers.IO) {
    // This runs on Dispatchers.IO because it reads the whole file into memory and queries the
    // content provider. If openInputStream returns null, !! throws a NullPointerException, and the
    // picker callback's catch turns it into an upload-failed message.
    val resolver = context.contentResolver
    val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
    // The projection holds only DISPLAY_NAME, so column 0 is that name. An empty cursor yields
    // null, and use closes the cursor in both cases.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
    // NO_WRAP keeps the Base64 text on a single line. The MIME type falls back to image/jpeg. The
    // name falls back first to the URI's last path segment and then to avatar.jpg, so a provider
    // with no display name and a URI ending in /images/42 gives the name 42.
    AvatarUploadPayload(
        Base64.encodeToString(bytes, Base64.NO_WRAP),
        resolver.getType(uri) ?: "image/jpeg",
        name ?: uri.lastPathSegment ?: "avatar.jpg",
    )
}

/**
 * This composable creates every piece of screen state itself, so when it leaves composition,
 * unsaved edits and loaded lists are discarded with it.
 */
@Composable
internal fun ProfileScreen(
    user: UserProfile,
    language: String,
    latestVersion: AppVersion?,
    onLogout: () -> Unit,
    onLanguageChange: (String) -> Unit,
    onSaveProfile: suspend (String, String, String, String, String, String) -> UserProfile,
    onPreparePayment: (String) -> Unit,
    onPreparePush: suspend () -> String,
    onLoadNotifications: suspend () -> NotificationSettings,
    onSaveNotificationSettings: suspend (NotificationSettings) -> NotificationSettings,
    onLoadNotificationFeed: suspend () -> List<NotificationItem>,
    onMarkNotificationRead: suspend (String) -> String,
    onCreateTestNotification: suspend () -> NotificationItem,
    onShowLocalNotifications: (List<NotificationItem>, Boolean) -> Unit,
    onLoadPrivacySettings: suspend () -> PrivacySettings,
    onSavePrivacySettings: suspend (PrivacySettings) -> PrivacySettings,
    onCreateDataRequest: suspend (String, String) -> String,
    onCreateSupportTicket: suspend (String, String, String) -> String,
    onCreateBillingCheckout: suspend (String, String) -> BillingReceipt,
    onLoadBillingReceipts: suspend () -> List<BillingReceipt>,
    onUploadAvatar: suspend (AvatarUploadPayload) -> ProfileChangeRequest,
    onLoadProfileChangeRequests: suspend () -> List<ProfileChangeRequest>,
    onLoadAdminStats: suspend () -> AdminStats,
    onOpenUpdate: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isStaff = profileIsStaff(user)
    // The edit fields are seeded from user only on first composition. remember has no key here, so
    // a later user value does not overwrite what is being typed.
    val editName = remember { mutableStateOf(user.displayName) }
    val editCity = remember { mutableStateOf(user.city) }
    val editProfileType = remember { mutableStateOf(user.profileType) }
    val editBio = remember { mutableStateOf(user.bio) }
    val editAvatarUrl = remember { mutableStateOf(user.avatarUrl) }
    // profileSaving and avatarUploading each drive both the disabled state and the spinner of
    // their button in the identity section.
    val profileSaving = remember { mutableStateOf(false) }
    val profileStatus = remember { mutableStateOf("") }
    val avatarUploading = remember { mutableStateOf(false) }
    val profileRequests = remember { mutableStateOf(emptyList<ProfileChangeRequest>()) }
    // Null in notifications, privacy and adminStats means not loaded yet. Until a load sets them,
    // the privacy card shows loading text and the admin card shows no metrics.
    val notifications = remember { mutableStateOf<NotificationSettings?>(null) }
    val feed = remember { mutableStateOf(emptyList<NotificationItem>()) }
    val notificationStatus = remember { mutableStateOf("") }
    val privacy = remember { mutableStateOf<PrivacySettings?>(null) }
    val privacyStatus = remember { mutableStateOf("") }
    val receipts = remember { mutableStateOf(emptyList<BillingReceipt>()) }
    val adminStats = remember { mutableStateOf<AdminStats?>(null) }
    val adminStatus = remember { mutableStateOf("") }
    // supportCategory and tier start on "general" and "premium", the first choice in their rows,
    // so a chip is always selected.
    val supportCategory = remember { mutableStateOf("general") }
    val supportSubject = remember { mutableStateOf("") }
    val supportBody = remember { mutableStateOf("") }
    val supportStatus = remember { mutableStateOf("") }
    val tier = remember { mutableStateOf("premium") }
    val billingStatus = remember { mutableStateOf("") }

    // GetContent returns null when the user backs out, and then nothing happens. On a pick, the
    // flag is raised, the image is read and uploaded, and the request list is reloaded so the
    // identity section can show the new request's status. Any exception from reading, uploading or
    // reloading sets the status to the failure prefix plus e.message.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            avatarUploading.value = true
            profileStatus.value = try {
                onUploadAvatar(readAvatar(context, uri))
                profileRequests.value = onLoadProfileChangeRequests()
                tx(language, "Foto eingereicht.", "Photo submitted.", "Η φωτογραφία υποβλήθηκε.", "Фото отправлено.", "照片已提交。")
            } catch (e: Exception) {
                tx(language, "Upload fehlgeschlagen: ", "Upload failed: ", "Αποτυχία ανεβάσματος: ", "Ошибка загрузки: ", "上传失败：") + e.message
            }
            // The flag is cleared after both branches, so the upload button is enabled again
            // whether the upload worked or not.
            avatarUploading.value = false
        }
    }
    // lateinit lets the permission callback pass its own launcher on to
    // requestOrRegisterDeviceNotifications. The variable is assigned on the next line, before any
    // permission result can arrive.
    lateinit var permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
    permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) requestOrRegisterDeviceNotifications(
            context, permissionLauncher, scope, onLoadNotifications, onSaveNotificationSettings, onPreparePush,
            onLoadNotificationFeed, onShowLocalNotifications, language, notifications, feed, notificationStatus,
        ) else notificationStatus.value = tx(language, "Mitteilungen sind nicht erlaubt.", "Notifications are not allowed.", "Οι ειδοποιήσεις δεν επιτρέπονται.", "Уведомления не разрешены.", "通知未被允许。")
    }
    // This is keyed on user.id. A different user restarts the loads and cancels the running ones,
    // because they run in this effect's scope, passed as this. Recompositions with the same id do
    // not reload.
    LaunchedEffect(user.id) {
        loadProfileControls(
            this, onLoadNotifications, onLoadNotificationFeed, onShowLocalNotifications, onLoadPrivacySettings,
            onLoadBillingReceipts, onLoadProfileChangeRequests, user, onLoadAdminStats,
            notifications, feed, privacy, receipts, profileRequests, privacyStatus, adminStats, adminStatus,
        )
    }
    // One colour set is shared by the filled buttons in the support, premium and version cards.
    val blue = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GlassCard {
            ProfileIdentitySection(
                editAvatarUrl, avatarUploading, avatarPicker, profileRequests, editName, editCity, editProfileType,
                editBio, profileSaving, scope, profileStatus, user, language, onSaveProfile,
            )
            // Upload and save outcomes share profileStatus, so the latest message from either one
            // replaces the other.
            if (profileStatus.value.isNotBlank()) Text(profileStatus.value, color = GreekBlue)
        }
        GlassCard {
            Text(tx(language, "Sprache", "Language", "Γλώσσα", "Язык", "语言"), fontWeight = FontWeight.Bold)
            // The selection is not stored here. The chip only moves once the caller passes a new
            // language back into this screen.
            ChoiceRow(
                items = listOf("de" to "Deutsch", "en" to "English", "el" to "Ελληνικά", "ru" to "Русский", "zh" to "中文"),
                selectedValue = language,
                onSelected = onLanguageChange,
            )
        }
        GlassCard {
            profileNotificationsSection(
                language, user, isStaff, scope, notifications, feed, notificationStatus, privacy, receipts,
                profileRequests, privacyStatus, adminStats, adminStatus, onSaveNotificationSettings, onLoadNotifications,
                onLoadNotificationFeed, onMarkNotificationRead, onCreateTestNotification, onShowLocalNotifications,
                onLoadPrivacySettings, onLoadProfileChangeRequests, onLoadBillingReceipts, onLoadAdminStats, context,
                permissionLauncher, onPreparePush,
            )
        }
        GlassCard {
            ProfilePrivacySection(
                language, context, privacy, scope, privacyStatus, onSavePrivacySettings, onCreateDataRequest, onLoadPrivacySettings,
            )
        }
        GlassCard {
            Text(tx(language, "Support", "Support", "Υποστήριξη", "Поддержка", "支持"), fontWeight = FontWeight.Bold)
            ChoiceRow(
                items = listOf(
                    "general" to tx(language, "Allgemein", "General", "Γενικά", "Общее", "一般"),
                    "account" to tx(language, "Konto", "Account", "Λογαριασμός", "Аккаунт", "账户"),
                    "billing" to tx(language, "Zahlung", "Billing", "Πληρωμή", "Оплата", "付款"),
                    "safety" to tx(language, "Sicherheit", "Safety", "Ασφάλεια", "Безопасность", "安全"),
                ),
                selectedValue = supportCategory.value,
                onSelected = { supportCategory.value = it },
            )
            GlassTextField(tx(language, "Betreff", "Subject", "Θέμα", "Тема", "主题"), supportSubject.value, { supportSubject.value = it })
            GlassTextField(tx(language, "Nachricht", "Message", "Μήνυμα", "Сообщение", "消息"), supportBody.value, { supportBody.value = it })
            Button(
                onClick = {
                    scope.launch {
                        // Subject and body are cleared only after the ticket call returns. On
                        // failure they stay filled, so the same message can be sent again. The
                        // button has no guard, so each tap sends its own ticket.
                        supportStatus.value = try {
                            val id = onCreateSupportTicket(supportCategory.value, supportSubject.value, supportBody.value)
                            supportSubject.value = ""
                            supportBody.value = ""
                            tx(language, "Ticket erstellt: ", "Ticket created: ", "Το αίτημα δημιουργήθηκε: ", "Тикет создан: ", "工单已创建：") + id
                        } catch (e: Exception) {
                            tx(language, "Ticket fehlgeschlagen: ", "Ticket failed: ", "Αποτυχία αιτήματος: ", "Ошибка тикета: ", "工单失败：") + e.message
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = blue,
            ) { Text(tx(language, "Ticket senden", "Send ticket", "Αποστολή αιτήματος", "Отправить тикет", "提交工单")) }
            if (supportStatus.value.isNotBlank()) Text(supportStatus.value, color = GreekBlue)
        }
        GlassCard {
            Text("Premium", fontWeight = FontWeight.Bold)
            // The current plan comes from user.premiumTier. The chip row below only holds the
            // local tier choice and does not change the plan shown here.
            Text(tx(language, "Aktueller Tarif: ", "Current plan: ", "Τρέχον πακέτο: ", "Текущий тариф: ", "当前套餐：") + user.premiumTier, color = GreekSubtle)
            ChoiceRow(items = listOf("premium" to "Premium", "plus" to "Plus"), selectedValue = tier.value, onSelected = { tier.value = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Prepare payment hands the selected tier to the caller and returns at once.
                // Checkout, beside it, instead waits for the server to create a checkout.
                Button(onClick = { onPreparePayment(tier.value) }, modifier = Modifier.weight(1f), colors = blue) {
                    Text(tx(language, "Zahlung vorbereiten", "Prepare payment", "Προετοιμασία πληρωμής", "Подготовить оплату", "准备付款"))
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The checkout URL opens in an external viewer only when it is not
                            // blank, and receipts are reloaded either way. A throw from the
                            // checkout call, startActivity or the reload ends in the failure
                            // message.
                            billingStatus.value = try {
                                val checkout = onCreateBillingCheckout("stripe", tier.value)
                                if (checkout.checkoutUrl.isNotBlank()) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout.checkoutUrl)))
                                receipts.value = onLoadBillingReceipts()
                                tx(language, "Checkout erstellt. Premium wird erst nach bestaetigter Zahlung aktiv.", "Checkout created. Premium activates only after confirmed payment.", "Το checkout δημιουργήθηκε.", "Оформление создано.", "已创建结账。")
                            } catch (e: Exception) {
                                tx(language, "Checkout fehlgeschlagen: ", "Checkout failed: ", "Αποτυχία checkout: ", "Ошибка оформления: ", "结账失败：") + e.message
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Checkout") }
            }
            if (billingStatus.value.isNotBlank()) Text(billingStatus.value, color = GreekBlue)
            // Receipts are listed in the order they are returned. Any status other than "paid" is
            // shown as unpaid.
            receipts.value.forEach { r ->
                val paid = if (r.status == "paid") tx(language, "bezahlt", "paid", "πληρώθηκε", "оплачено", "已支付")
                else tx(language, "unbezahlt", "unpaid", "απλήρωτο", "не оплачено", "未支付")
                // The amount is split into whole units and a two-digit remainder: amountCents 1299
                // gives 12.99, and 500 gives 5.00.
                Text("${r.tier} · ${r.amountCents / 100}.${"%02d".format(r.amountCents % 100)} ${r.currency} · $paid", color = GreekSubtle, fontSize = 13.sp)
            }
        }
        // The whole card is skipped unless profileIsStaff returned true for this user.
        if (isStaff) GlassCard {
            Text(tx(language, "Admin-Statistik", "Admin statistics", "Στατιστικά admin", "Статистика админа", "管理统计"), fontWeight = FontWeight.Bold)
            // Metrics appear only once adminStats is set. chunked(2) turns the ten pairs into five
            // rows of two.
            adminStats.value?.let { s ->
                listOf(
                    s.users to tx(language, "Nutzer", "Users", "Χρήστες", "Пользователи", "用户"),
                    s.verifiedUsers to tx(language, "Verifiziert", "Verified", "Επαληθευμένα", "Проверено", "已验证"),
                    s.events to "Events",
                    s.groups to tx(language, "Gruppen", "Groups", "Ομάδες", "Группы", "群组"),
                    s.activeEventParticipants to tx(language, "Teilnahmen", "Participants", "Συμμετοχές", "Участия", "参与"),
                    s.waitlistedEventParticipants to tx(language, "Warteliste", "Waitlist", "Λίστα αναμονής", "Лист ожидания", "候补"),
                    s.checkins to "Check-ins",
                    s.openReports to tx(language, "Offene Meldungen", "Open reports", "Ανοιχτές αναφορές", "Открытые жалобы", "待处理举报"),
                    s.queuedNotifications to tx(language, "Hinweise in Warteschlange", "Queued notifications", "Ειδοποιήσεις σε αναμονή", "Уведомления в очереди", "排队通知"),
                    s.paidReceipts to tx(language, "Bezahlte Belege", "Paid receipts", "Πληρωμένες αποδείξεις", "Оплаченные чеки", "已付收据"),
                ).chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each metric takes half its row through weight(1f), and its number is
                        // shown with toString.
                        row.forEach { (value, label) -> AdminMetric(value.toString(), label, Modifier.weight(1f)) }
                    }
                }
            }
            // adminStatus is always drawn in GreekDanger, unlike the blue status lines of the
            // other cards.
            if (adminStatus.value.isNotBlank()) Text(adminStatus.value, color = GreekDanger)
        }
        GlassCard {
            Text("Version ${BuildConfig.VERSION_NAME}", color = GreekMuted)
            // The update button shows only when the server reports a strictly higher versionCode
            // than the running build. With VERSION_CODE 12, a latest code of 13 shows it, while 12
            // or lower hides it.
            if (latestVersion != null && latestVersion.versionCode > BuildConfig.VERSION_CODE) {
                Button(onClick = { onOpenUpdate(latestVersion.apkUrl) }, modifier = Modifier.fillMaxWidth(), colors = blue) {
                    Text(tx(language, "Update auf ", "Update to ", "Ενημέρωση σε ", "Обновить до ", "更新到 ") + latestVersion.versionName)
                }
            }
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text(tx(language, "Abmelden", "Sign out", "Αποσύνδεση", "Выйти", "退出登录"))
            }
        }
    }
}
