/*
 * Renders the notifications part of a profile screen as a ColumnScope extension: a feed of up to
 * twenty recent signals, a row of refresh and test actions, and a set of toggles bound to the
 * notification settings. The caller owns all state, passed in as MutableState holders. This code
 * reads them during composition and writes them either directly, when a toggle changes, or through
 * helper functions started in the supplied CoroutineScope. A toggle only replaces the settings
 * object held in notificationsState, and nothing is sent anywhere until Save runs
 * saveNotifications. The nullable suspend lambdas are never called here; they are handed unchanged
 * to those helpers.
 */
package com.galtenex.app

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns nothing and keeps no state of its own. It reads the .value of the passed holders while
 * composing, so any write to the feed, settings or status holders, including writes made later by
 * launched helpers, recomposes this section with the new data.
 */
@Composable
internal fun ColumnScope.profileNotificationsSection(
    language: String,
    user: UserProfile?,
    isStaff: Boolean,
    scope: CoroutineScope,
    notificationsState: MutableState<NotificationSettings?>,
    notificationFeedState: MutableState<List<NotificationItem>>,
    notificationStatusState: MutableState<String>,
    privacyState: MutableState<PrivacySettings?>,
    receiptsState: MutableState<List<BillingReceipt>>,
    profileRequestsState: MutableState<List<ProfileChangeRequest>>,
    privacyStatusState: MutableState<String>,
    adminStatsState: MutableState<AdminStats?>,
    adminStatusState: MutableState<String>,
    onSaveNotifications: (suspend (NotificationSettings) -> NotificationSettings)?,
    onLoadNotifications: (suspend () -> NotificationSettings)?,
    onLoadNotificationFeed: (suspend () -> List<NotificationItem>)?,
    onMarkNotificationRead: (suspend (String) -> String)?,
    onCreateTestNotification: (suspend () -> NotificationItem)?,
    onShowLocalNotifications: (List<NotificationItem>, Boolean) -> Unit,
    onLoadPrivacy: (suspend () -> PrivacySettings)?,
    onLoadProfileRequests: (suspend () -> List<ProfileChangeRequest>)?,
    onLoadBillingReceipts: (suspend () -> List<BillingReceipt>)?,
    onLoadAdminStats: (suspend () -> AdminStats)?,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onPreparePush: (suspend () -> String)?
) {
    Text(
        tx(language, "Schwarmintelligenz", "Social signals", "Κοινωνικά σήματα", "Социальные сигналы", "社交动态"),
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
    Text(t(language, "notifications_body"), color = GreekSubtle)
    // The summary receives the whole feed list, not the twenty-item slice drawn below, so its
    // figures can cover items that are not listed here.
    SwarmSignalSummary(notificationFeedState.value, language)
    Text(
        tx(language, "Aktuelle Signale", "Current signals", "Τρέχοντα σήματα", "Текущие сигналы", "当前动态"),
        color = GreekText,
        fontWeight = FontWeight.SemiBold
    )
    // An empty feed shows only this hint, because the loop below then draws no rows.
    if (notificationFeedState.value.isEmpty()) {
        Text(
            tx(
                language,
                "Noch keine Bewegungen. Favorisiere Menschen oder Treffen, dann erscheinen Beitritte, Austritte und freie Plaetze hier.",
                "No movement yet. Favorite people or meetups, then joins, leaves and open seats appear here.",
                "Δεν υπάρχει κίνηση ακόμα. Βάλε άτομα ή συναντήσεις στα αγαπημένα.",
                "Пока нет движений. Добавьте людей или встречи в избранное.",
                "暂无动态。收藏用户或聚会后会显示加入、退出和空位。"
            ),
            color = GreekMuted,
            fontSize = 12.sp
        )
    }
    // Only the first twenty items are rendered. With 35 items in the list, items 21 to 35 stay in
    // the state and in the summary but get no row here.
    notificationFeedState.value.take(20).forEach { item ->
        val unread = item.readAt.isBlank()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (unread) CyprusPeach.copy(alpha = 0.35f) else Color.Transparent)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When actorName is blank, the title supplies the avatar's label instead.
            Avatar(item.actorName.ifBlank { item.title }, item.actorAvatarUrl)
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1 gives the text column whatever width is left after the avatar and spacer.
            // The titles then ellipsize instead of pushing the Read button off the row.
            Column(Modifier.weight(1f)) {
                Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.body, color = GreekSubtle, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(item.createdAt, color = GreekMuted, fontSize = 11.sp)
            }
            if (unread) {
                OutlinedButton(
                    onClick = { scope.launch { markNotificationRead(onMarkNotificationRead, item, language, notificationFeedState, notificationStatusState) } },
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, CyprusLine)
                ) {
                    Text(tx(language, "Gelesen", "Read", "Διαβάστηκε", "Прочитано", "已读"), maxLines = 1)
                }
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Refresh calls loadProfileControls directly rather than inside scope.launch, passing the
        // scope along with it. It also hands over the privacy, receipts, profile-request and admin
        // holders, so one tap reaches far more than the notification settings and feed.
        OutlinedButton(
            onClick = {
                loadProfileControls(
                    scope,
                    onLoadNotifications, onLoadNotificationFeed, onShowLocalNotifications, onLoadPrivacy,
                    onLoadBillingReceipts, onLoadProfileRequests, user, onLoadAdminStats,
                    notificationsState, notificationFeedState, privacyState, receiptsState, profileRequestsState, privacyStatusState, adminStatsState, adminStatusState
                )
            },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, CyprusLine)
        ) {
            Text(
                tx(language, "Aktualisieren", "Refresh", "Ανανέωση", "Обновить", "刷新"),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The test button exists only for staff. Without it, the weighted Refresh button fills the
        // whole row.
        if (isStaff) {
            OutlinedButton(
                onClick = { scope.launch { createTestNotification(onCreateTestNotification, onShowLocalNotifications, language, notificationFeedState, notificationsState, notificationStatusState) } },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, CyprusLine)
            ) {
                Text(
                    tx(language, "Test-Hinweis", "Test notification", "Δοκιμαστικό μήνυμα", "Тестовое уведомление", "测试通知"),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }

    HorizontalDivider(color = CyprusLine)
    // This takes one snapshot of the settings for this composition pass. A null value means the
    // settings have not been loaded yet, so only the loading text appears, and neither the toggles
    // nor Save are offered.
    val notifications = notificationsState.value
    if (notifications == null) {
        Text(tx(language, "Lade Optionen...", "Loading options...", "Φόρτωση επιλογών...", "Загружаем настройки...", "正在加载选项..."), color = GreekMuted)
    } else {
        // Every toggle works the same way: it builds a copy of the snapshot with one field changed
        // and stores it in the holder. Storing it triggers recomposition, which takes a fresh
        // snapshot, so the next toggle builds on the settings now displayed. For example,
        // switching push off here and then email off yields pushEnabled=false and
        // emailEnabled=false.
        PreferenceRow("Push", tx(language, "App-Erinnerungen auf diesem Geraet", "App reminders on this device", "Υπενθυμίσεις app σε αυτή τη συσκευή", "Напоминания на этом устройстве", "此设备上的应用提醒"), notifications.pushEnabled) { notificationsState.value = notifications.copy(pushEnabled = it) }
        PreferenceRow(t(language, "email"), tx(language, "Wichtige Hinweise per E-Mail", "Important notices by email", "Σημαντικές ειδοποιήσεις μέσω email", "Важные уведомления по email", "通过邮箱接收重要通知"), notifications.emailEnabled) { notificationsState.value = notifications.copy(emailEnabled = it) }
        PreferenceRow(tx(language, "Event-Erinnerungen", "Event reminders", "Υπενθυμίσεις events", "Напоминания о событиях", "活动提醒"), tx(language, "Vor Start eines Treffens", "Before a meetup starts", "Πριν ξεκινήσει μια συνάντηση", "Перед началом встречи", "聚会开始前"), notifications.eventReminders) { notificationsState.value = notifications.copy(eventReminders = it) }
        PreferenceRow(tx(language, "Event-Updates", "Event updates", "Ενημερώσεις events", "Обновления событий", "活动更新"), tx(language, "Aenderungen an Treffpunkt oder Zeit", "Changes to place or time", "Αλλαγές σε μέρος ή ώρα", "Изменения места или времени", "地点或时间变化"), notifications.eventUpdates) { notificationsState.value = notifications.copy(eventUpdates = it) }
        PreferenceRow(tx(language, "Einladungen", "Invitations", "Προσκλήσεις", "Приглашения", "邀请"), tx(language, "Neue private Einladungen", "New private invitations", "Νέες ιδιωτικές προσκλήσεις", "Новые личные приглашения", "新的私人邀请"), notifications.invitations) { notificationsState.value = notifications.copy(invitations = it) }
        PreferenceRow(tx(language, "Direktnachrichten", "Direct messages", "Άμεσα μηνύματα", "Личные сообщения", "私信"), tx(language, "DM-Hinweise", "DM alerts", "Ειδοποιήσεις DM", "Уведомления DM", "私信提醒"), notifications.directMessages) { notificationsState.value = notifications.copy(directMessages = it) }
        PreferenceRow(tx(language, "Gruppenchat", "Group chat", "Ομαδικό chat", "Групповой чат", "群聊"), tx(language, "Nachrichten in Gruppen", "Messages in groups", "Μηνύματα σε ομάδες", "Сообщения в группах", "群组消息"), notifications.groupMessages) { notificationsState.value = notifications.copy(groupMessages = it) }
        PreferenceRow(tx(language, "Wochenblick", "Weekly digest", "Εβδομαδιαία σύνοψη", "Недельная сводка", "每周摘要"), tx(language, "Zusammenfassung neuer Treffen", "Summary of new meetups", "Σύνοψη νέων συναντήσεων", "Сводка новых встреч", "新聚会摘要"), notifications.weeklyDigest) { notificationsState.value = notifications.copy(weeklyDigest = it) }
        PreferenceRow(tx(language, "Produktupdates", "Product updates", "Ενημερώσεις προϊόντος", "Обновления продукта", "产品更新"), tx(language, "Neue ConnectCy-Funktionen", "New ConnectCy features", "Νέες λειτουργίες ConnectCy", "Новые функции ConnectCy", "ConnectCy 新功能"), notifications.productUpdates) { notificationsState.value = notifications.copy(productUpdates = it) }
        // Like "Push" above, the title "Marketing" is a fixed string and not passed through tx.
        // Only its description changes with the language.
        PreferenceRow("Marketing", tx(language, "Partner, Angebote und Business-Deals", "Partners, offers and business deals", "Συνεργάτες, προσφορές και business deals", "Партнеры, предложения и бизнес-сделки", "合作伙伴、优惠和商务机会"), notifications.marketing) { notificationsState.value = notifications.copy(marketing = it) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = { scope.launch { saveNotifications(onSaveNotifications, notifications, notificationsState, notificationStatusState) } },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = GreekBlue,
                    contentColor = Color.White
                )
            ) {
                Text(
                    tx(language, "Speichern", "Save", "Αποθήκευση", "Сохранить", "保存"),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (isStaff) {
                // Shown to staff only. The handler receives the Android Context, the permission
                // launcher, the scope and both the settings and feed loaders. It is called
                // directly from the click rather than wrapped in scope.launch, which leaves any
                // launching of suspend work to the helper. Unlike the other buttons, it keeps the
                // default shape and border.
                OutlinedButton(
                    onClick = { requestOrRegisterDeviceNotifications(context, notificationPermissionLauncher, scope, onLoadNotifications, onSaveNotifications, onPreparePush, onLoadNotificationFeed, onShowLocalNotifications, language, notificationsState, notificationFeedState, notificationStatusState) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        tx(language, "Gerät aktivieren", "Enable device", "Ενεργοποίηση συσκευής", "Включить устройство", "启用设备"),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // The status text is the same holder given to the mark-read, test, save and device
        // helpers, so this line shows whichever of them wrote it last. A blank value hides the
        // line. Because it sits inside the else branch, nothing appears while the settings are
        // still null.
        if (notificationStatusState.value.isNotBlank()) Text(notificationStatusState.value, color = GreekBlue)
    }
}
