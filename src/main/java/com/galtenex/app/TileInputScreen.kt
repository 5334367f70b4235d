/*
 * Shows the detail screen for a tile or event and passes every user action to a callback that the
 * caller supplies. TileInputScreen holds the screen's state and draws a header and the tile input
 * card. For an event it adds the attendance card, and for the creator, an admin or a moderator it
 * also adds the manage card. ManageEventCard seeds editable copies of the event's fields and runs
 * the delete confirmation, which closes the screen when the delete succeeds. The small label
 * composables give localized texts through tx, and submitReport is the suspend step that files a
 * report and clears the busy flag afterwards.
 */
package com.galtenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Detail of a tile or event: the tile input, and for an event attendance, report and management.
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
) {
    // The scope lives as long as this screen stays in composition, so any work launched in it from
    // the attendance card is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Not keyed on detail: an updated event replaces detail, and the typed input and status stay.
    val note = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    // Seeded from detail.city only on first composition, so a city the user changes is not reset
    // when detail is replaced.
    val city = remember { mutableStateOf(detail.city) }
    val date = remember { mutableStateOf("") }
    val contactWish = remember { mutableStateOf("Teilnehmen") }
    val participationBusy = remember { mutableStateOf(false) }
    val participationStatus = remember { mutableStateOf("") }
    // submitReport sets this back to false in its finally block, so the flag also ends when the
    // report call throws.
    val reporting = remember { mutableStateOf(false) }
    val reportStatus = remember { mutableStateOf("") }
    // A plain tile has no event, and every event-only card below is skipped for it.
    val event = detail.event
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onBack) { Text(tx(language, "Zurueck", "Back", "Πίσω", "Назад", "返回")) }
            TextButton(onClick = onClose) { Text(tx(language, "Schliessen", "Close", "Κλείσιμο", "Закрыть", "关闭")) }
        }
        Text(detail.title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = GreekText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Badge(detail.type)
            Badge(detail.city)
        }
        Text(detail.summary, color = GreekSubtle)
        if (event != null) {
            // startsAt "2027-01-15T19:00:00+02:00" is shown as "2027-01-15 19:00": the first 16
            // characters are kept and the T becomes a space.
            Text("${event.startsAt.take(16).replace('T', ' ')} · ${event.venue} · ${event.participants}/${event.maxParticipants}", color = GreekMuted)
            // Participant details are meant for participants only; the creator sees them when managing.
            if (event.userStatus == "joined" && event.participantDetails.isNotBlank()) Text(event.participantDetails, color = GreekSubtle)
        }
        // TileInputContent returns composable content that is called here with the card's own
        // receiver, so it lays out inside the card.
        GlassCard { TileInputContent(language, note, status, onSaveTileInput, detail, city, date, contactWish)(this) }
        if (event != null) {
            GlassCard {
                EventAttendanceCard(
                    language, event, participationBusy, onLeaveEvent, participationStatus, onEventUpdate,
                    onCheckInEvent, onJoinEvent, reporting, scope, reportStatus, onCreateReport,
                )(this)
            }
            // The manage card appears when the viewer created the event or has the role "admin" or
            // "moderator"; any other member viewing someone else's event gets no manage card.
            if (event.creatorId == user.id || user.role in listOf("admin", "moderator")) {
                ManageEventCard(user, language, event, onUpdateEvent, onDeleteEvent, onEventUpdate, onClose)
            }
        }
    }
}

@Composable
private fun ManageEventCard(
    user: UserProfile,
    language: String,
    event: CyprusEvent,
    onUpdateEvent: (CyprusEvent, String, String, String, String, String, String, Int, String, String, String, Int, Int, (CyprusEvent?, String) -> Unit) -> Unit,
    onDeleteEvent: (CyprusEvent, (Boolean, String) -> Unit) -> Unit,
    onEventUpdate: (CyprusEvent) -> Unit,
    onClose: () -> Unit,
) {
    // managing is shared by the edit section and the delete dialog, so a save and a delete both
    // drive the same busy state.
    val managing = remember { mutableStateOf(false) }
    val manageStatus = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    // Seeded once from the event; startsAt is split back into the date and HH:mm that the
    // section joins again when saving.
    val section = ManageEventSection(
        language = language,
        editTitle = remember { mutableStateOf(event.title) },
        editDescription = remember { mutableStateOf(event.description) },
        editCategory = remember { mutableStateOf(event.category) },
        user = user,
        editVisibility = remember { mutableStateOf(event.visibility) },
        editMaxParticipants = remember { mutableStateOf(event.maxParticipants.toString()) },
        editParticipantDetails = remember { mutableStateOf(event.participantDetails) },
        editGenderRestriction = remember { mutableStateOf(event.genderRestriction) },
        editAgeRecommendation = remember { mutableStateOf(event.ageRecommendation.toString()) },
        editAgeDelta = remember { mutableStateOf(event.ageDelta.toString()) },
        editDate = remember { mutableStateOf(event.startsAt.take(10)) },
        editTime = remember { mutableStateOf(event.startsAt.drop(11).take(5)) },
        event = event,
        managing = managing,
        onUpdateEvent = onUpdateEvent,
        editCity = remember { mutableStateOf(event.city) },
        editVenue = remember { mutableStateOf(event.venue) },
        manageStatus = manageStatus,
        onEventUpdated = onEventUpdate,
        confirmDelete = confirmDelete,
    )
    // The section is rebuilt on every composition, but its fields are remembered states, so typed
    // edits survive recomposition.
    GlassCard { with(section) { invoke() } }
    // The section receives confirmDelete, and the dialog shows once that flag becomes true.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(tx(language, "Event loeschen?", "Delete event?", "Διαγραφή event;", "Удалить событие?", "删除活动？")) },
            text = { Text(event.title) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    managing.value = true
                    onDeleteEvent(event) { ok, message ->
                        managing.value = false
                        manageStatus.value = message
                        // The message is stored in both cases; only a successful delete closes the
                        // screen, so a failure keeps the user on the manage card with its message.
                        if (ok) onClose()
                    }
                }) { Text(tx(language, "Endgueltig loeschen", "Delete for good", "Οριστική διαγραφή", "Удалить навсегда", "永久删除"), color = GreekDanger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text(tx(language, "Abbrechen", "Cancel", "Άκυρο", "Отмена", "取消")) }
            },
        )
    }
}

@Composable
internal fun leaveLabel(language: String) {
    Text(tx(language, "Absagen", "Leave", "Αποχώρηση", "Отказаться", "退出"))
}

@Composable
internal fun joinLabel(language: String) {
    Text(tx(language, "Beitreten", "Join", "Συμμετοχή", "Присоединиться", "加入"))
}

@Composable
internal fun reportLabel(language: String) {
    Text(tx(language, "Melden", "Report", "Αναφορά", "Пожаловаться", "举报"))
}

@Composable
internal fun checkInButtonLabel() {
    Text("Check-in")
}

@Composable
internal fun TileInputButtonContent(language: String) {
    Text(tx(language, "Eingabe speichern", "Save input", "Αποθήκευση εισαγωγής", "Сохранить ввод", "保存输入"))
}

@Composable
internal fun SaveButtonContent(language: String, managing: MutableState<Boolean>) {
    // While a save is running the button shows a small white spinner in place of its label.
    if (managing.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(tx(language, "Aenderungen speichern", "Save changes", "Αποθήκευση αλλαγών", "Сохранить изменения", "保存更改"))
    }
}

@Composable
internal fun DeleteButtonContent(language: String) {
    Text(tx(language, "Event loeschen", "Delete event", "Διαγραφή event", "Удалить событие", "删除活动"), color = GreekDanger)
}

// Reports the event and its creator with a fixed reason; reporting is reset whatever happens.
internal suspend fun submitReport(
    onCreateReport: suspend (String, String, String, String) -> String,
    current: CyprusEvent,
    language: String,
    reporting: MutableState<Boolean>,
    reportStatus: MutableState<String>,
) {
    try {
        // The arguments are the event id, the creator's id, the kind "event" and a fixed reason;
        // the returned string is appended in parentheses to the success text.
        val status = onCreateReport(current.id, current.creatorId, "event", "Gemeldet aus der Event-Ansicht.")
        reportStatus.value = tx(language, "Meldung gesendet", "Report sent", "Η αναφορά στάλθηκε", "Жалоба отправлена", "举报已发送") + " ($status)."
    } catch (e: Exception) {
        // Any exception from the callback ends up here, and its message follows a fixed German
        // prefix.
        reportStatus.value = "Meldung fehlgeschlagen: ${e.message}"
    } finally {
        // Running in finally means reporting is cleared on success, on failure and on cancellation
        // alike.
        reporting.value = false
    }
}
