package com.galtenex.app

// TEMPORARY placeholder (removed when the events area lands).
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun HomeScreen(
    user: UserProfile,
    events: List<CyprusEvent>,
    language: String,
    message: String,
    latestVersion: AppVersion?,
    onRefresh: () -> Unit,
    onOpenUpdate: (String) -> Unit,
    onSelect: (TileDetail) -> Unit,
    onCreateEvent: (String, String, String, String, String, String, Double, Double, Int, String, String, String, Int, Int, String, String, (CyprusEvent, String) -> Unit) -> Unit,
    onOpenEvent: (CyprusEvent) -> Unit,
    onOpenPremium: () -> Unit,
    onFavoriteEvent: suspend (String) -> CyprusEvent,
    onUnfavoriteEvent: suspend (String) -> String,
) {}

@Composable
internal fun EventsScreen(
    events: List<CyprusEvent>,
    user: UserProfile,
    language: String,
    onCreateEvent: (String, String, String, String, String, String, Double, Double, Int, String, String, String, Int, Int, String, String, (CyprusEvent, String) -> Unit) -> Unit,
    onSelectTile: (TileDetail) -> Unit,
    onOpenEvent: (CyprusEvent) -> Unit,
    onOpenPremium: () -> Unit,
    onFavoriteEvent: suspend (String) -> CyprusEvent,
    onUnfavoriteEvent: suspend (String) -> String,
) {}

@Composable
internal fun MapScreen(events: List<CyprusEvent>, user: UserProfile, language: String, onOpenTile: (TileDetail) -> Unit) {}

@Composable
internal fun TileInputScreen(
    user: UserProfile,
    language: String,
    detail: TileDetail,
    onSaveTileInput: (TileDetail, String, String, String, String, (String) -> Unit) -> Unit,
    onUpdateEvent: (CyprusEvent, String, String, String, String, String, String, Int, String, String, String, Int, Int, (CyprusEvent?, String) -> Unit) -> Unit,
    onDeleteEvent: (CyprusEvent, (Boolean, String) -> Unit) -> Unit,
    onJoinEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    onLeaveEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    onCheckInEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    onCreateReport: suspend (String, String, String, String) -> String,
    onEventUpdate: (CyprusEvent) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {}

@Composable internal fun leaveLabel(language: String) {}
@Composable internal fun joinLabel(language: String) {}
@Composable internal fun reportLabel(language: String) {}
@Composable internal fun checkInButtonLabel() {}
@Composable internal fun TileInputButtonContent(language: String) {}
@Composable internal fun CategoryPicker(language: String, selected: String, onSelected: (String) -> Unit) {}
@Composable internal fun GenderRestrictionPicker(language: String, selected: String, onSelected: (String) -> Unit) {}
@Composable internal fun VisibilityPicker(language: String, selected: String, premiumParticipantLists: Boolean, onSelected: (String) -> Unit) {}
@Composable internal fun AgeRecommendationPicker(language: String, age: String, delta: String, onChange: (String, String) -> Unit) {}
@Composable internal fun SaveButtonContent(language: String, managing: MutableState<Boolean>) {}
@Composable internal fun DeleteButtonContent(language: String) {}

internal suspend fun submitReport(
    onCreateReport: suspend (String, String, String, String) -> String,
    current: CyprusEvent,
    language: String,
    reporting: MutableState<Boolean>,
    reportStatus: MutableState<String>,
) {}
