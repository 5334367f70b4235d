/*
 * Lays out the signed-in app surface as a column with an optional update banner above a single
 * content area, and passes a large set of data and action callbacks down to whichever screen fills
 * that area. Two shared states drive the routing. detailState holds an opened tile, and while it
 * is non-null the tile input screen replaces every section. appSheetState receives the member
 * sheets opened from the People and Messages sections. Screens open a detail by writing a
 * TileDetail into detailState and leave it by writing null, after which the section named by
 * selected shows again; section changes go back up through onSelect instead of being stored here.
 */
package com.galtenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Shows the open tile detail if there is one, otherwise the selected section.
@Composable
internal fun MainSurfaceContent(
    showUpdateBanner: Boolean,
    latestVersion: AppVersion?,
    language: String,
    onOpenUpdate: (String) -> Unit,
    user: UserProfile,
    onSaveTileInput: (TileDetail, String, String, String, String, (String) -> Unit) -> Unit,
    onUpdateEvent: (CyprusEvent, String, String, String, String, String, String, Int, String, String, String, Int, Int, (CyprusEvent?, String) -> Unit) -> Unit,
    onDeleteEvent: (CyprusEvent, (Boolean, String) -> Unit) -> Unit,
    onJoinEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    onLeaveEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    onCheckInEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    onCreateReport: suspend (String, String, String, String) -> String,
    onSelect: (Section) -> Unit,
    selected: Section,
    events: List<CyprusEvent>,
    message: String,
    onRefresh: () -> Unit,
    onCreateEvent: (String, String, String, String, String, String, Double, Double, Int, String, String, String, Int, Int, String, String, (CyprusEvent?, String) -> Unit) -> Unit,
    onFavoriteEvent: suspend (String) -> CyprusEvent,
    onUnfavoriteEvent: suspend (String) -> String,
    onLoadMembers: suspend () -> List<MemberProfile>,
    onLoadFavoriteMembers: suspend () -> List<MemberProfile>,
    onFavoriteMember: suspend (String) -> MemberProfile,
    onUnfavoriteMember: suspend (String) -> String,
    onLoadKnownPeople: suspend () -> List<MemberProfile>,
    onLoadChats: suspend () -> List<ChatSummary>,
    onCreateDirectChat: suspend (String) -> ChatSummary,
    onCreateGroupChat: suspend (String, List<String>) -> ChatSummary,
    onLoadMessages: suspend (String) -> List<ChatMessage>,
    onSendMessage: suspend (String, String) -> ChatMessage,
    onLogout: () -> Unit,
    onLanguageChange: (String) -> Unit,
    onSaveProfile: suspend (String, String, String, String, String, String) -> UserProfile,
    onPreparePayment: (String) -> Unit,
    onPreparePush: suspend () -> String,
    onLoadNotifications: suspend () -> NotificationSettings,
    onSaveNotifications: suspend (NotificationSettings) -> NotificationSettings,
    onLoadNotificationFeed: suspend () -> List<NotificationItem>,
    onMarkNotificationRead: suspend (String) -> String,
    onCreateTestNotification: suspend () -> NotificationItem,
    onShowLocalNotifications: (List<NotificationItem>, Boolean) -> Unit,
    onLoadPrivacy: suspend () -> PrivacySettings,
    onSavePrivacy: suspend (PrivacySettings) -> PrivacySettings,
    onCreateDataRequest: suspend (String, String) -> String,
    onCreateSupportTicket: suspend (String, String, String) -> String,
    onCreateBillingCheckout: suspend (String, String) -> BillingReceipt,
    onLoadBillingReceipts: suspend () -> List<BillingReceipt>,
    onUploadAvatar: suspend (AvatarUploadPayload) -> ProfileChangeRequest,
    onLoadProfileRequests: suspend () -> List<ProfileChangeRequest>,
    onLoadAdminStats: suspend () -> AdminStats,
    onLoadGroups: suspend () -> List<CommunityGroup>,
    onCreateGroup: suspend (String, String, String, String, String) -> CommunityGroup,
    onJoinGroup: suspend (String) -> CommunityGroup,
    onLeaveGroup: suspend (String) -> CommunityGroup,
    detailState: MutableState<TileDetail?>,
    appSheetState: MutableState<AppSheetContent?>
) {
    // The column fills the whole surface and stacks from the top start, so the banner, when
    // present, always sits above the content area.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both conditions are required, and the null check also lets latestVersion pass as a
        // non-null AppVersion. When showUpdateBanner is true but no version is known, no banner is
        // drawn and the content area takes the full height.
        if (showUpdateBanner && latestVersion != null) {
            CompactUpdateBanner(
                latestVersion = latestVersion,
                language = language,
                onUpdate = onOpenUpdate
            )
        }
        // weight(1f) sizes this Box to the height left over after the banner, so the screens below
        // are not pushed past the bottom edge. With no banner, the Box takes the whole column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading the state during composition makes this Box recompose whenever any screen
            // writes or clears a detail. Copying the value into a local val lets the null check
            // below smart-cast it to a non-null TileDetail.
            val detail = detailState.value
            if (detail != null) {
                // The event callbacks pass through unchanged. While a detail is open, selected is
                // ignored, so the underlying section is kept and comes back when the detail
                // closes. When the screen reports an updated event, onEventUpdate rebuilds the
                // TileDetail with type "Event" from the event's title, description and city. It
                // stores that TileDetail back into detailState, so the open detail redraws with
                // the new values.
                TileInputScreen(
                    user = user,
                    language = language,
                    detail = detail,
                    onSaveTileInput = onSaveTileInput,
                    onUpdateEvent = onUpdateEvent,
                    onDeleteEvent = onDeleteEvent,
                    onJoinEvent = onJoinEvent,
                    onLeaveEvent = onLeaveEvent,
                    onCheckInEvent = onCheckInEvent,
                    onCreateReport = onCreateReport,
                    onEventUpdate = { updated ->
                        detailState.value = TileDetail(
                            title = updated.title,
                            summary = updated.description,
                            type = "Event",
                            city = updated.city,
                            event = updated
                        )
                    },
                    onBack = remember(onSelect) {
                        {
                            // remember(onSelect) keeps this lambda across recompositions and
                            // builds a new one only when onSelect changes. Clearing the detail
                            // first brings back section content, and the next line then switches
                            // to Discover. As a result, Back always lands on Discover whichever
                            // section opened the detail. onClose, by contrast, only clears the
                            // detail and stays on the current section.
                            detailState.value = null
                            onSelect(Section.Discover)
                        }
                    },
                    onClose = { detailState.value = null }
                )
            } else {
                // This branch runs only while no detail is open. Each branch maps one Section to
                // one screen and wires that screen's open callbacks to write into detailState.
                when (selected) {
                    // Tiles chosen on the home screen are stored in detailState exactly as given.
                    // Opening an event wraps it instead. For example, an event titled "Run" with
                    // description "5k" in city "Paphos" becomes a TileDetail with title "Run",
                    // summary "5k", type "Event", city "Paphos" and the event itself attached.
                    Section.Discover -> HomeScreen(
                        user = user,
                        events = events,
                        language = language,
                        message = message,
                        latestVersion = latestVersion,
                        onRefresh = onRefresh,
                        onOpenUpdate = onOpenUpdate,
                        onSelect = { detailState.value = it },
                        onCreateEvent = onCreateEvent,
                        onOpenEvent = { event ->
                            detailState.value = TileDetail(
                                title = event.title,
                                summary = event.description,
                                type = "Event",
                                city = event.city,
                                event = event
                            )
                        },
                        onOpenPremium = remember(onSelect) {
                            {
                                // These steps are the same as onBack: clear any detail, then
                                // select Discover. The lambda is likewise remembered and keyed
                                // only on onSelect.
                                detailState.value = null
                                onSelect(Section.Discover)
                            }
                        },
                        onFavoriteEvent = onFavoriteEvent,
                        onUnfavoriteEvent = onUnfavoriteEvent
                    )

                    // The wiring mirrors Discover. Tiles are stored as given, and events are
                    // wrapped into a TileDetail with the same title, description and city mapping,
                    // so an event opened from either section shows the same detail.
                    Section.Events -> EventsScreen(
                        events = events,
                        user = user,
                        language = language,
                        onCreateEvent = onCreateEvent,
                        onSelectTile = { detailState.value = it },
                        onOpenEvent = { event ->
                            detailState.value = TileDetail(
                                title = event.title,
                                summary = event.description,
                                type = "Event",
                                city = event.city,
                                event = event
                            )
                        },
                        onOpenPremium = remember(onSelect) {
                            {
                                // The premium action clears the detail and selects Discover, the
                                // same as on the Discover screen.
                                detailState.value = null
                                onSelect(Section.Discover)
                            }
                        },
                        onFavoriteEvent = onFavoriteEvent,
                        onUnfavoriteEvent = onUnfavoriteEvent
                    )

                    // The map screen gets only the event list and a way to open a tile. The picked
                    // TileDetail goes straight into detailState, which swaps the map for the
                    // detail screen.
                    Section.Map -> MapScreen(
                        events = events,
                        user = user,
                        language = language,
                        onOpenTile = { detailState.value = it }
                    )

                    // Tapping a member opens a sheet through openMemberSheet, which writes into
                    // appSheetState instead of detailState, so the People section stays
                    // underneath. The sheet's message action switches the section to Messages,
                    // while the favorite action is the one DiscoverScreen supplies. The lambda is
                    // remembered and keyed on onSelect.
                    Section.People -> DiscoverScreen(
                        user = user,
                        language = language,
                        onLoadMembers = onLoadMembers,
                        onLoadFavoriteMembers = onLoadFavoriteMembers,
                        onFavoriteMember = onFavoriteMember,
                        onUnfavoriteMember = onUnfavoriteMember,
                        onLoadGroups = onLoadGroups,
                        onCreateGroup = onCreateGroup,
                        onJoinGroup = onJoinGroup,
                        onLeaveGroup = onLeaveGroup,
                        onOpenTile = { detailState.value = it },
                        onOpenMember = remember(onSelect) {
                            { member, favorite, onFavorite ->
                                openMemberSheet(
                                    appSheetState,
                                    member,
                                    favorite,
                                    { onSelect(Section.Messages) },
                                    onFavorite
                                )
                            }
                        },
                    )

                    // Unlike People, the message action for the member sheet comes from ChatScreen
                    // itself, so this section decides what messaging a member does. The sheet
                    // still goes into the same appSheetState. This lambda is not wrapped in
                    // remember, so a new instance is built on each recomposition.
                    Section.Messages -> ChatScreen(
                        user = user,
                        language = language,
                        onLoadMembers = onLoadMembers,
                        onLoadFavoriteMembers = onLoadFavoriteMembers,
                        onLoadKnownPeople = onLoadKnownPeople,
                        onFavoriteMember = onFavoriteMember,
                        onUnfavoriteMember = onUnfavoriteMember,
                        onLoadChats = onLoadChats,
                        onCreateDirectChat = onCreateDirectChat,
                        onCreateGroupChat = onCreateGroupChat,
                        onLoadMessages = onLoadMessages,
                        onSendMessage = onSendMessage,
                        onOpenMember = { member, favorite, onMessage, onFavorite ->
                            openMemberSheet(
                                appSheetState,
                                member,
                                favorite,
                                onMessage,
                                onFavorite
                            )
                        }
                    )

                    // Profile opens no details and only forwards callbacks, several of them under
                    // different parameter names. onSaveNotifications becomes
                    // onSaveNotificationSettings, onLoadPrivacy and onSavePrivacy become
                    // onLoadPrivacySettings and onSavePrivacySettings, and onLoadProfileRequests
                    // becomes onLoadProfileChangeRequests. Keep these pairings in mind when
                    // renaming either side.
                    Section.Profile -> ProfileScreen(
                        user = user,
                        language = language,
                        latestVersion = latestVersion,
                        onLogout = onLogout,
                        onLanguageChange = onLanguageChange,
                        onSaveProfile = onSaveProfile,
                        onPreparePayment = onPreparePayment,
                        onPreparePush = onPreparePush,
                        onLoadNotifications = onLoadNotifications,
                        onSaveNotificationSettings = onSaveNotifications,
                        onLoadNotificationFeed = onLoadNotificationFeed,
                        onMarkNotificationRead = onMarkNotificationRead,
                        onCreateTestNotification = onCreateTestNotification,
                        onShowLocalNotifications = onShowLocalNotifications,
                        onLoadPrivacySettings = onLoadPrivacy,
                        onSavePrivacySettings = onSavePrivacy,
                        onCreateDataRequest = onCreateDataRequest,
                        onCreateSupportTicket = onCreateSupportTicket,
                        onCreateBillingCheckout = onCreateBillingCheckout,
                        onLoadBillingReceipts = onLoadBillingReceipts,
                        onUploadAvatar = onUploadAvatar,
                        onLoadProfileChangeRequests = onLoadProfileRequests,
                        onLoadAdminStats = onLoadAdminStats,
                        onOpenUpdate = onOpenUpdate,
                    )
                }
            }
        }
    }
}
