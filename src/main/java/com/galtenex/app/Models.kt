/*
 * Immutable data holders that the screens and helpers pass between server callbacks and Compose
 * state. Timestamps, statuses and optional values are plain strings, so a blank string, not null,
 * marks an absent value, as the helpers check with isBlank. Updates use copy and whole-list
 * replacement rather than mutation, e.g. a notification becomes read by copying it with a new
 * readAt. Section lists the shell's top-level destinations, and AppSheetContent carries what a
 * member sheet needs, including its actions as callbacks.
 */
package com.galtenex.app

/**
 * isFavorite and favoriteCreatedAt travel with each member, but the people screens decide
 * favourite status from the separately loaded favourites list, not from this flag.
 */
data class MemberProfile(
    val id: String,
    val displayName: String,
    val profileType: String,
    val city: String,
    val avatarUrl: String,
    val premiumTier: String,
    val role: String,
    val verified: Boolean,
    val trustScore: Int,
    val isFavorite: Boolean,
    val favoriteCreatedAt: String,
    val sharedEvents: Int,
    val checkedInTogether: Boolean,
)

/**
 * A blank userStatus means the current user is not a member; joined() relies on that, and a join
 * or leave replaces the whole group by id.
 */
data class CommunityGroup(
    val id: String,
    val title: String,
    val description: String,
    val city: String,
    val category: String,
    val visibility: String,
    val creatorId: String,
    val chatId: String,
    val memberCount: Int,
    val userStatus: String,
    val userRole: String,
)

/**
 * readAt stays blank until the item is read; the feed summary counts blank ones as unread, and
 * markNotificationRead fills it with the current instant.
 */
data class NotificationItem(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val entityType: String,
    val entityId: String,
    val actorUserId: String,
    val actorName: String,
    val actorAvatarUrl: String,
    val createdAt: String,
    val readAt: String,
)

data class NotificationSettings(
    val pushEnabled: Boolean,
    val emailEnabled: Boolean,
    val eventReminders: Boolean,
    val eventUpdates: Boolean,
    val invitations: Boolean,
    val directMessages: Boolean,
    val groupMessages: Boolean,
    val weeklyDigest: Boolean,
    val productUpdates: Boolean,
    val marketing: Boolean,
)

data class PrivacySettings(
    val privacyPolicyAccepted: Boolean,
    val termsAccepted: Boolean,
    val analyticsConsent: Boolean,
    val marketingConsent: Boolean,
    val profileVisibility: String,
    val locationVisibility: String,
    val allowMemberSearch: Boolean,
)

data class BillingReceipt(
    val id: String,
    val provider: String,
    val tier: String,
    val amountCents: Int,
    val currency: String,
    val status: String,
    val checkoutUrl: String,
    val receiptUrl: String,
    val createdAt: String,
    val paidAt: String,
)

data class ProfileChangeRequest(
    val id: String,
    val requestType: String,
    val status: String,
    val publicUrl: String,
    val createdAt: String,
    val reviewedAt: String,
)

data class ChatSummary(
    val id: String,
    val type: String,
    val title: String,
    val eventId: String,
    val groupId: String,
    val lastMessage: String,
    val lastAt: String,
    val memberCount: Int,
    val members: List<MemberProfile>,
)

data class ChatMessage(
    val id: String,
    val chatId: String,
    val senderId: String,
    val senderName: String,
    val body: String,
    val createdAt: String,
)

data class AdminStats(
    val users: Int,
    val verifiedUsers: Int,
    val events: Int,
    val groups: Int,
    val activeEventParticipants: Int,
    val waitlistedEventParticipants: Int,
    val checkins: Int,
    val openReports: Int,
    val queuedNotifications: Int,
    val paidReceipts: Int,
)

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val minimumSupportedCode: Int,
    val required: Boolean,
    val apkUrl: String,
    val releaseNotes: List<String>,
)

data class AvatarUploadPayload(
    val imageBase64: String,
    val mimeType: String,
    val filename: String,
)

enum class Section { Discover, Events, Map, People, Messages, Profile }

// What the shell's bottom sheet shows.
sealed class AppSheetContent {
    /**
     * The sheet gets its actions as callbacks, so it can act without knowing which screen opened
     * it; favorite is the value captured when the sheet was opened.
     */
    data class Member(
        val member: MemberProfile,
        val favorite: Boolean,
        val onMessage: () -> Unit,
        val onFavorite: () -> Unit,
    ) : AppSheetContent()
}
