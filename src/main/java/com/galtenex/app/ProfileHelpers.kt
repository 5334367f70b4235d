/*
 * Profile-section actions as plain functions that take the screen's MutableState holders and write
 * results and status texts into them, so the composable only wires buttons to calls. Each action
 * catches its exceptions and turns them into a status string, localised through tx or fixed German
 * text, instead of letting them reach the UI. Many callbacks are nullable: a null one makes its
 * action return early or skips that load. loadProfileControls,
 * requestOrRegisterDeviceNotifications and saveProfile launch on a scope the caller passes in,
 * while the suspend helpers must be launched by the caller.
 */
package com.galtenex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant

// Privacy policy and terms open in the browser.
@Composable
internal fun LegalLinkPanel(language: String, context: Context) {
    // Two equal-width buttons, each firing an ACTION_VIEW intent for its URL, which the system
    // hands to an app that can open links.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            tx(language, "Datenschutz", "Privacy policy", "Πολιτική απορρήτου", "Конфиденциальность", "隐私政策") to "https://app.example/privacy",
            tx(language, "AGB", "Terms", "Όροι", "Условия", "条款") to "https://app.example/terms",
        ).forEach { (label, url) ->
            OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }, modifier = Modifier.weight(1f)) { Text(label) }
        }
    }
}

// Counts of the feed: unread items, joins, leaves and freed seats (by notification type).
@Composable
internal fun SwarmSignalSummary(items: List<NotificationItem>, language: String) {
    // A blank readAt counts as unread.
    val unread = items.count { it.readAt.isBlank() }
    // Plain substring checks on type, so one item can add to several totals, e.g. a type
    // containing both "join" and "waitlist" counts in joins and in seats.
    val joins = items.count { it.type.contains("join") }
    val leaves = items.count { it.type.contains("leave") }
    // The || keeps one item from counting twice in seats.
    val seats = items.count { it.type.contains("waitlist") || it.type.contains("seat") }
    Text(
        tx(
            language,
            "Ungelesen: $unread · Beitritte: $joins · Austritte: $leaves · Freie Plaetze: $seats",
            "Unread: $unread · Joins: $joins · Leaves: $leaves · Open seats: $seats",
            "Μη αναγνωσμένα: $unread · Συμμετοχές: $joins · Αποχωρήσεις: $leaves · Ελεύθερες θέσεις: $seats",
            "Непрочитано: $unread · Вступления: $joins · Выходы: $leaves · Свободные места: $seats",
            "未读：$unread · 加入：$joins · 退出：$leaves · 空位：$seats",
        ),
        color = GreekBlue,
        fontSize = 13.sp,
    )
}

/**
 * A null user or any other role is not staff; only the exact strings "admin" and "moderator"
 * count.
 */
internal fun profileIsStaff(user: UserProfile?) = user?.role == "admin" || user?.role == "moderator"

internal suspend fun saveSettings(
    onSavePrivacy: suspend (PrivacySettings) -> PrivacySettings,
    current: PrivacySettings,
    privacy: MutableState<PrivacySettings?>,
    privacyStatus: MutableState<String>,
) {
    privacyStatus.value = try {
        // privacy changes only when the save returns, so a failure keeps the previous settings,
        // while the status text is replaced either way.
        privacy.value = onSavePrivacy(current)
        "Datenschutz gespeichert."
    } catch (e: Exception) {
        "Konnte Datenschutz nicht speichern: ${e.message}"
    }
}

internal suspend fun requestData(
    onCreateDataRequest: suspend (String, String) -> String,
    type: String,
    onLoadPrivacy: suspend () -> PrivacySettings,
    privacy: MutableState<PrivacySettings?>,
    privacyStatus: MutableState<String>,
) {
    privacyStatus.value = try {
        // Every request carries the same fixed note as its second argument.
        val status = onCreateDataRequest(type, "Anfrage aus der App")
        // Privacy settings reload after the request; if this reload throws, the status shows the
        // failure text even though the request already returned.
        privacy.value = onLoadPrivacy()
        "Anfrage gesendet ($type): $status"
    } catch (e: Exception) {
        "Anfrage fehlgeschlagen: ${e.message}"
    }
}

internal suspend fun markNotificationRead(
    onMarkNotificationRead: (suspend (String) -> String)?,
    item: NotificationItem,
    language: String,
    feed: MutableState<List<NotificationItem>>,
    status: MutableState<String>,
) {
    // Without a callback nothing happens, not even a status update.
    val mark = onMarkNotificationRead ?: return
    status.value = try {
        mark(item.id)
        // The server's answer is ignored; the local copy gets the device's current time as an
        // ISO-8601 string from Instant.toString, which makes readAt non-blank.
        val read = item.copy(readAt = Instant.now().toString())
        // Replaced by id in a new list, so Compose sees the change.
        feed.value = feed.value.map { if (it.id == item.id) read else it }
        tx(language, "Als gelesen markiert.", "Marked as read.", "Σημειώθηκε ως αναγνωσμένο.", "Отмечено как прочитанное.", "已标记为已读。")
    } catch (e: Exception) {
        tx(language, "Fehler: ", "Error: ", "Σφάλμα: ", "Ошибка: ", "错误：") + e.message
    }
}

internal suspend fun createTestNotification(
    onCreateTestNotification: (suspend () -> NotificationItem)?,
    onShowLocalNotifications: (List<NotificationItem>, Boolean) -> Unit,
    language: String,
    feed: MutableState<List<NotificationItem>>,
    settings: MutableState<NotificationSettings?>,
    status: MutableState<String>,
) {
    // Without a callback nothing happens, not even a status update.
    val create = onCreateTestNotification ?: return
    status.value = try {
        val item = create()
        // The new item goes first and any older item with the same id is dropped.
        feed.value = listOf(item) + feed.value.filter { it.id != item.id }
        // Shown locally at once; the flag is true only when settings are loaded and push is on, so
        // null settings count as off.
        onShowLocalNotifications(listOf(item), settings.value?.pushEnabled == true)
        tx(language, "Test-Hinweis erstellt.", "Test notification created.", "Δημιουργήθηκε δοκιμαστικό μήνυμα.", "Тестовое уведомление создано.", "已创建测试通知。")
    } catch (e: Exception) {
        tx(language, "Fehler: ", "Error: ", "Σφάλμα: ", "Ошибка: ", "错误：") + e.message
    }
}

internal suspend fun saveNotifications(
    onSaveNotifications: (suspend (NotificationSettings) -> NotificationSettings)?,
    notifications: NotificationSettings,
    settings: MutableState<NotificationSettings?>,
    status: MutableState<String>,
) {
    val save = onSaveNotifications ?: return
    status.value = try {
        // The settings returned by the server replace the state, not the values that were sent.
        settings.value = save(notifications)
        "Benachrichtigungen gespeichert."
    } catch (e: Exception) {
        "Benachrichtigungen konnten nicht gespeichert werden: ${e.message}"
    }
}

// Loads everything the profile shows; admin statistics only for staff.
internal fun loadProfileControls(
    scope: CoroutineScope,
    onLoadNotifications: (suspend () -> NotificationSettings)?,
    onLoadNotificationFeed: (suspend () -> List<NotificationItem>)?,
    onShowLocalNotifications: (List<NotificationItem>, Boolean) -> Unit,
    onLoadPrivacy: (suspend () -> PrivacySettings)?,
    onLoadBillingReceipts: (suspend () -> List<BillingReceipt>)?,
    onLoadProfileRequests: (suspend () -> List<ProfileChangeRequest>)?,
    user: UserProfile?,
    onLoadAdminStats: (suspend () -> AdminStats)?,
    notificationsState: MutableState<NotificationSettings?>,
    notificationFeedState: MutableState<List<NotificationItem>>,
    privacyState: MutableState<PrivacySettings?>,
    receiptsState: MutableState<List<BillingReceipt>>,
    profileRequestsState: MutableState<List<ProfileChangeRequest>>,
    privacyStatusState: MutableState<String>,
    adminStatsState: MutableState<AdminStats?>,
    adminStatusState: MutableState<String>,
) {
    scope.launch {
        // Loads run one after another: notification settings first, so pushEnabled is known before
        // the feed is shown locally; the first failure skips the remaining loads and is reported
        // in privacyStatus.
        try {
            onLoadNotifications?.let { notificationsState.value = it() }
            onLoadNotificationFeed?.let {
                notificationFeedState.value = it()
                // Uses the settings just loaded; if they are null or were not loaded, the flag is
                // false.
                onShowLocalNotifications(notificationFeedState.value, notificationsState.value?.pushEnabled == true)
            }
            onLoadPrivacy?.let { privacyState.value = it() }
            onLoadBillingReceipts?.let { receiptsState.value = it() }
            onLoadProfileRequests?.let { profileRequestsState.value = it() }
        } catch (e: Exception) {
            privacyStatusState.value = "Konnte Profildaten nicht laden: ${e.message}"
        }
        // Sits outside the try, so staff statistics load even after a profile load failed; their
        // errors go to adminStatus, and success clears it.
        if (profileIsStaff(user) && onLoadAdminStats != null) {
            adminStatusState.value = try {
                adminStatsState.value = onLoadAdminStats()
                ""
            } catch (e: Exception) {
                "Statistik konnte nicht geladen werden: ${e.message}"
            }
        }
    }
}

// Asks for the notification permission first (Android 13+), then registers the device for push.
internal fun requestOrRegisterDeviceNotifications(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    onLoadNotifications: (suspend () -> NotificationSettings)?,
    onSaveNotifications: (suspend (NotificationSettings) -> NotificationSettings)?,
    onPreparePush: (suspend () -> String)?,
    onLoadNotificationFeed: (suspend () -> List<NotificationItem>)?,
    onShowLocalNotifications: (List<NotificationItem>, Boolean) -> Unit,
    language: String,
    notificationsState: MutableState<NotificationSettings?>,
    notificationFeedState: MutableState<List<NotificationItem>>,
    notificationStatusState: MutableState<String>,
) {
    // On Android 13 (API 33) and newer without POST_NOTIFICATIONS, only the system permission
    // dialog starts and the function returns, so no registration happens in that call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    scope.launch {
        notificationStatusState.value = try {
            // The returned string is not used here.
            onPreparePush?.invoke()
            // Settings already in state are reused and loaded only when absent; if neither exists,
            // the save is skipped but the feed still loads.
            val current = notificationsState.value ?: onLoadNotifications?.invoke()
            // Push is switched on through a copy of the current settings, and the server's reply
            // becomes the new state.
            if (current != null && onSaveNotifications != null) notificationsState.value = onSaveNotifications(current.copy(pushEnabled = true))
            onLoadNotificationFeed?.let { notificationFeedState.value = it() }
            // Runs after the save, so the flag reflects the saved pushEnabled.
            onShowLocalNotifications(notificationFeedState.value, notificationsState.value?.pushEnabled == true)
            tx(language, "Geraet fuer Hinweise aktiviert.", "Device enabled for notifications.", "Η συσκευή ενεργοποιήθηκε.", "Устройство включено.", "设备已启用通知。")
        } catch (e: Exception) {
            tx(language, "Geraet nicht aktiviert: ", "Device not enabled: ", "Η συσκευή δεν ενεργοποιήθηκε: ", "Устройство не включено: ", "设备未启用：") + e.message
        }
    }
}

internal fun saveProfile(
    scope: CoroutineScope,
    profileSaving: MutableState<Boolean>,
    onSaveProfile: suspend (String, String, String, String, String, String) -> UserProfile,
    language: String,
    editName: MutableState<String>,
    user: UserProfile,
    editCity: MutableState<String>,
    editProfileType: MutableState<String>,
    editBio: MutableState<String>,
    editAvatarUrl: MutableState<String>,
    profileStatus: MutableState<String>,
) {
    // Set before launching so the UI can show saving at once; the coroutine resets it after
    // success or failure.
    profileSaving.value = true
    scope.launch {
        profileStatus.value = try {
            // Blank fields fall back to the current profile, except bio, which is sent as is so it
            // can be cleared; language goes as the sixth argument, and the returned profile is not
            // used here.
            onSaveProfile(
                editName.value.ifBlank { user.displayName },
                editCity.value.ifBlank { user.city },
                editProfileType.value.ifBlank { user.profileType },
                editBio.value,
                editAvatarUrl.value.ifBlank { user.avatarUrl },
                language,
            )
            tx(language, "Profil gespeichert.", "Profile saved.", "Το προφίλ αποθηκεύτηκε.", "Профиль сохранен.", "资料已保存。")
        } catch (e: Exception) {
            tx(language, "Profil nicht gespeichert: ", "Profile not saved: ", "Το προφίλ δεν αποθηκεύτηκε: ", "Профиль не сохранен: ", "资料未保存：") + e.message
        }
        profileSaving.value = false
    }
}
