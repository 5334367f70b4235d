package com.galtenex.app

// TEMPORARY placeholder (removed when the profile area lands).
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
) {}

@Composable internal fun LegalLinkPanel(language: String, context: Context) {}
@Composable internal fun SwarmSignalSummary(items: List<NotificationItem>, language: String) {}

internal suspend fun saveSettings(onSavePrivacy: suspend (PrivacySettings) -> PrivacySettings, current: PrivacySettings, privacy: MutableState<PrivacySettings?>, privacyStatus: MutableState<String>) {}
internal suspend fun requestData(onCreateDataRequest: suspend (String, String) -> String, type: String, onLoadPrivacy: suspend () -> PrivacySettings, privacy: MutableState<PrivacySettings?>, privacyStatus: MutableState<String>) {}
internal suspend fun markNotificationRead(onMarkNotificationRead: (suspend (String) -> String)?, item: NotificationItem, language: String, feed: MutableState<List<NotificationItem>>, status: MutableState<String>) {}
internal suspend fun createTestNotification(onCreateTestNotification: (suspend () -> NotificationItem)?, onShowLocalNotifications: (List<NotificationItem>, Boolean) -> Unit, language: String, feed: MutableState<List<NotificationItem>>, settings: MutableState<NotificationSettings?>, status: MutableState<String>) {}
internal suspend fun saveNotifications(onSaveNotifications: (suspend (NotificationSettings) -> NotificationSettings)?, notifications: NotificationSettings, settings: MutableState<NotificationSettings?>, status: MutableState<String>) {}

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
) {}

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
) {}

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
) {}
