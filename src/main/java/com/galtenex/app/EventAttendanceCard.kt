/*
 * Draws one event's attendance and safety card: a heading, status badges, a note, a row of action
 * buttons and the latest result messages. The join, leave and check-in buttons all follow the same
 * steps. Each raises participationBusy, hands the event and a completion callback to the caller,
 * and then clears the flag, stores the result text and forwards any updated event to
 * onEventUpdated. The report button instead launches a coroutine on scope and passes the reporting
 * flag and reportStatus to submitReport. All flags and messages live in MutableState objects that
 * the caller supplies, so they outlast this card instance and are read again on each
 * recomposition.
 */
package com.galtenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one event's attendance and report state and callbacks. The participation buttons share
 * participationBusy, so only one join, leave or check-in request runs at a time.
 */
class EventAttendanceCard(
    private val language: String,
    private val current: CyprusEvent,
    private val participationBusy: MutableState<Boolean>,
    private val onLeaveEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    private val participationStatus: MutableState<String>,
    private val onEventUpdated: (CyprusEvent) -> Unit,
    private val onCheckInEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    private val onJoinEvent: (CyprusEvent, (CyprusEvent?, String) -> Unit) -> Unit,
    private val reporting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val reportStatus: MutableState<String>,
    private val onCreateReport: suspend (String, String, String, String) -> String
) {
    // Content of the attendance & safety card, drawn inside the card's column.
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The tx arguments follow the order German, English, Greek, Russian, Chinese.
        Text(
            tx(
                language,
                "Teilnahme & Sicherheit",
                "Attendance & safety",
                "Συμμετοχή & ασφάλεια",
                "Участие и безопасность",
                "参与与安全"
            ),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // Badge row: the user's status first, then the waitlist and check-in badges when they
        // apply.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This badge is always shown, whatever the status value is, including an empty or
            // unknown one.
            Badge(participationLabel(current.userStatus, language))
            // The badge appears only for a positive count, so zero hides it.
            if (current.waitlistCount > 0) {
                Badge(
                    tx(
                        language,
                        "Warteliste",
                        "Waitlist",
                        "Λίστα",
                        "Очередь",
                        "候补"
                    ) + ": ${current.waitlistCount}"
                )
            }
            // This badge depends only on checkedIn, not on userStatus.
            if (current.checkedIn) {
                // This label is the same in every language.
                Badge("Check-in")
            }
        }
        Text(
            tx(
                language,
                "Teilnahme, Warteliste und Check-in werden direkt in der Plattformdatenbank gespeichert.",
                "Attendance, waitlist and check-in are stored directly in the platform database.",
                "Η συμμετοχή, λίστα αναμονής και check-in αποθηκεύονται στη βάση της πλατφόρμας.",
                "Участие, лист ожидания и check-in сохраняются в базе платформы.",
                "参与、候补和签到会直接保存到平台数据库。"
            ),
            color = GreekSubtle
        )
        // Every button here has weight 1f, so the buttons share the width equally. A joined user
        // who has not checked in sees Leave, Check-in and Report at a third each; a waitlisted
        // user sees Leave and Report at half each.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only these two statuses offer Leave. Any other value, including an unknown one,
            // falls through to Join.
            if (current.userStatus == "joined" || current.userStatus == "waitlisted") {
                // Raising participationBusy before the call disables all three participation
                // buttons at once. Only the completion callback clears it, so they stay disabled
                // until the caller reports back.
                OutlinedButton(
                    onClick = {
                        participationBusy.value = true
                        onLeaveEvent(current) { updated, result ->
                            participationBusy.value = false
                            // The message is stored on success and on failure alike, and the
                            // status line at the bottom of the card shows it.
                            participationStatus.value = result
                            // A null event means there is no new state. The result message is
                            // still shown and the event is left as it was.
                            if (updated != null) {
                                // The caller receives the new event. This instance keeps reading
                                // the event it was built with, so the change appears once the
                                // caller supplies a card with the updated event.
                                onEventUpdated(updated)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !participationBusy.value,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    leaveLabel(language)
                }
                // Waitlisted users and users already checked in get no check-in button.
                if (current.userStatus == "joined" && !current.checkedIn) {
                    // Same busy, message and update steps as Leave, but through onCheckInEvent.
                    Button(
                        onClick = {
                            participationBusy.value = true
                            onCheckInEvent(current) { updated, result ->
                                participationBusy.value = false
                                participationStatus.value = result
                                if (updated != null) {
                                    onEventUpdated(updated)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !participationBusy.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = GreekBlue,
                            contentColor = Color.White
                        )
                    ) {
                        checkInButtonLabel()
                    }
                }
            } else {
                // Join uses the same busy flag and completion steps as Leave, through onJoinEvent.
                Button(
                    onClick = {
                        participationBusy.value = true
                        onJoinEvent(current) { updated, result ->
                            participationBusy.value = false
                            participationStatus.value = result
                            if (updated != null) {
                                onEventUpdated(updated)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !participationBusy.value,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GreekBlue,
                        contentColor = Color.White
                    )
                ) {
                    joinLabel(language)
                }
            }
            // The flag is raised before launching, so a second tap before the coroutine starts
            // finds the button already disabled.
            OutlinedButton(
                onClick = {
                    reporting.value = true
                    scope.launch {
                        // Nothing here clears reporting, so the button stays disabled until
                        // submitReport, which receives the flag, resets it.
                        submitReport(
                            onCreateReport = onCreateReport,
                            current = current,
                            language = language,
                            reporting = reporting,
                            reportStatus = reportStatus
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !reporting.value,
                shape = RoundedCornerShape(8.dp)
            ) {
                reportLabel(language)
            }
        }
        // A blank string is the idle state and shows nothing.
        if (participationStatus.value.isNotBlank()) {
            Text(participationStatus.value, color = GreekBlue)
        }
        // The message turns red only when it starts with the German failure prefix "Meldung fehl";
        // every other text, including success messages, stays blue.
        if (reportStatus.value.isNotBlank()) {
            Text(
                reportStatus.value,
                color = if (reportStatus.value.startsWith("Meldung fehl")) GreekDanger else GreekBlue
            )
        }
    }
}
