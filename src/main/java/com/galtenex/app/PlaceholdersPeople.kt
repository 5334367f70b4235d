package com.galtenex.app

// TEMPORARY placeholder (removed when the people area lands).
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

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
    onOpenMember: (MemberProfile, Boolean, () -> Unit) -> Unit,
) {}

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
    onOpenMember: (MemberProfile, Boolean, () -> Unit, () -> Unit) -> Unit,
) {}

@Composable internal fun CommunityButtonContent(language: String, saving: MutableState<Boolean>) {}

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
    saving: MutableState<Boolean>,
) {}
