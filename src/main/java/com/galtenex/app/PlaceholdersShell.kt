package com.galtenex.app

// TEMPORARY placeholder (removed when the shell lands).
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MainActivity : ComponentActivity()

internal fun openMemberSheet(
    appSheetState: MutableState<AppSheetContent?>,
    member: MemberProfile,
    favorite: Boolean,
    onMessage: () -> Unit,
    onFavorite: () -> Unit,
) {
    appSheetState.value = AppSheetContent.Member(member, favorite, onMessage, onFavorite)
}

@Composable
internal fun CompactUpdateBanner(latestVersion: AppVersion, language: String, onUpdate: (String) -> Unit) {}
