/*
 * Renders an edit form for an existing event inside a Compose column and hands the edited values
 * to the caller on save. Every input reads and writes a MutableState passed in by the caller, so
 * the caller both seeds the form and sees each keystroke. Save sets managing, converts the text
 * fields into the typed arguments of onUpdateEvent and passes a completion callback. That callback
 * clears managing, stores the returned message in manageStatus and forwards any updated event
 * through onEventUpdated. Delete only raises confirmDelete, and the status line below the buttons
 * reflects whatever message the last save produced.
 */
package com.galtenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

/**
 * Holds no state of its own: every mutable value is a state object shared with the caller, so
 * recreating this class keeps the edits as long as the same state objects are passed again. event
 * supplies the target of the update and the fallback numbers when a field does not parse.
 */
internal class ManageEventSection(
    private val language: String,
    private val editTitle: MutableState<String>,
    private val editDescription: MutableState<String>,
    private val editCategory: MutableState<String>,
    private val user: UserProfile,
    private val editVisibility: MutableState<String>,
    private val editMaxParticipants: MutableState<String>,
    private val editParticipantDetails: MutableState<String>,
    private val editGenderRestriction: MutableState<String>,
    private val editAgeRecommendation: MutableState<String>,
    private val editAgeDelta: MutableState<String>,
    private val editDate: MutableState<String>,
    private val editTime: MutableState<String>,
    private val event: CyprusEvent,
    private val managing: MutableState<Boolean>,
    private val onUpdateEvent: (CyprusEvent, String, String, String, String, String, String, Int, String, String, String, Int, Int, (CyprusEvent?, String) -> Unit) -> Unit,
    private val editCity: MutableState<String>,
    private val editVenue: MutableState<String>,
    private val manageStatus: MutableState<String>,
    private val onEventUpdated: (CyprusEvent) -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension so its children are emitted straight into the caller's
     * Column. Reading each state's value here subscribes the section to it, so any edit recomposes
     * the form.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // tx receives the German, English, Greek, Russian and Chinese texts in that order,
        // alongside the current language.
        Text(tx(language, "Event verwalten", "Manage event", "Διαχείριση event", "Управление событием", "管理活动"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            tx(
                language,
                "Ersteller, Admins und Moderatoren koennen dieses Treffen bearbeiten oder loeschen.",
                "Creators, admins and moderators can edit or delete this meetup.",
                "Δημιουργοί, admins και moderators μπορούν να επεξεργαστούν ή να διαγράψουν αυτή τη συνάντηση.",
                "Создатели, админы и модераторы могут редактировать или удалить встречу.",
                "创建者、管理员和版主可以编辑或删除此聚会。",
            ),
            color = GreekSubtle,
        )
        // Each field writes every keystroke straight back into its shared state, with no trimming
        // or validation, so text is later sent exactly as typed.
        GlassTextField(tx(language, "Titel", "Title", "Τίτλος", "Название", "标题"), editTitle.value, { editTitle.value = it })
        Spacer(Modifier.height(8.dp))
        GlassTextField(tx(language, "Beschreibung", "Description", "Περιγραφή", "Описание", "描述"), editDescription.value, { editDescription.value = it })
        Spacer(Modifier.height(8.dp))
        // Two boxes of equal weight split the row width evenly. Top alignment keeps the two fields
        // level even when one of them grows taller than the other.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { GlassTextField(t(language, "city"), editCity.value, { editCity.value = it }) }
            Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Treffpunkt", "Meeting point", "Σημείο συνάντησης", "Место встречи", "集合地点"), editVenue.value, { editVenue.value = it }) }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Date and time stay separate raw strings while editing and are only combined when
            // Save is pressed.
            Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Datum", "Date", "Ημερομηνία", "Дата", "日期"), editDate.value, { editDate.value = it }) }
            Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Uhrzeit", "Time", "Ώρα", "Время", "时间"), editTime.value, { editTime.value = it }) }
        }
        Spacer(Modifier.height(8.dp))
        CategoryPicker(language, editCategory.value) { editCategory.value = it }
        Spacer(Modifier.height(8.dp))
        // True for any tier other than exactly "free", or for the roles "admin" and "moderator".
        // For example, tier "gold" with role "user" gives true, tier "free" with role "moderator"
        // gives true, and tier "free" with role "user" gives false.
        val premiumParticipantLists = user.premiumTier != "free" || user.role in listOf("admin", "moderator")
        VisibilityPicker(language, editVisibility.value, premiumParticipantLists) { editVisibility.value = it }
        Spacer(Modifier.height(8.dp))
        // The limit is kept as text, so an empty or partly typed value stays editable until Save
        // parses it.
        GlassTextField(
            tx(language, "Teilnehmerlimit", "Participant limit", "Όριο συμμετεχόντων", "Лимит участников", "人数上限"),
            editMaxParticipants.value,
            { editMaxParticipants.value = it },
        )
        Spacer(Modifier.height(8.dp))
        GlassTextField(
            tx(language, "Nur fuer Teilnehmer sichtbar", "Visible only to participants", "Ορατό μόνο στους συμμετέχοντες", "Видно только участникам", "仅参与者可见"),
            editParticipantDetails.value,
            { editParticipantDetails.value = it },
        )
        Spacer(Modifier.height(8.dp))
        GenderRestrictionPicker(language, editGenderRestriction.value) { editGenderRestriction.value = it }
        Spacer(Modifier.height(8.dp))
        // The age and its delta come back from the picker through a single callback, so both
        // states are always written together.
        AgeRecommendationPicker(language, editAgeRecommendation.value, editAgeDelta.value) { age, delta ->
            editAgeRecommendation.value = age
            editAgeDelta.value = delta
        }
        Spacer(Modifier.height(10.dp))
        // managing is set before the request and cleared only in the callback, so both buttons
        // stay disabled until a reply arrives; that blocks a second save and a delete during a
        // save. Unparseable numbers fall back to the event's current value, parsed ones are
        // clamped: a limit of "150" becomes 100, "1" becomes 2, and an empty field keeps
        // event.maxParticipants. Age is clamped to 0..120 and its delta to 0..40. Date and time
        // are joined as typed, with Cyprus's offset on that date, and are not checked here.
        Button(
            onClick = {
                // Date and time fields are combined into an ISO timestamp with Cyprus's offset then
                val startsAt = cyprusStartsAt(editDate.value, editTime.value)
                managing.value = true
                onUpdateEvent(
                    event,
                    editTitle.value,
                    editDescription.value,
                    editCity.value,
                    editVenue.value,
                    startsAt,
                    editCategory.value,
                    editMaxParticipants.value.toIntOrNull()?.coerceIn(2, 100) ?: event.maxParticipants,
                    editVisibility.value,
                    editParticipantDetails.value,
                    editGenderRestriction.value,
                    editAgeRecommendation.value.toIntOrNull()?.coerceIn(0, 120) ?: event.ageRecommendation,
                    editAgeDelta.value.toIntOrNull()?.coerceIn(0, 40) ?: event.ageDelta,
                ) { updated, message ->
                    managing.value = false
                    // The message is stored on both success and failure, which replaces any status
                    // left over from the previous save.
                    manageStatus.value = message
                    // Only a non-null result is forwarded. On failure the edited fields are left
                    // untouched, so the user can correct them and save again.
                    if (updated != null) onEventUpdated(updated)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !managing.value,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White),
        ) {
            // Receives the managing state object itself rather than its current value.
            SaveButtonContent(language, managing)
        }
        // Sends no request of its own; it only raises confirmDelete for the caller to act on. It
        // is disabled while a save is in flight.
        OutlinedButton(
            onClick = { confirmDelete.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !managing.value,
            shape = RoundedCornerShape(8.dp),
        ) {
            DeleteButtonContent(language)
        }
        // A blank message, such as the initial empty string, hides the status line entirely.
        if (manageStatus.value.isNotBlank()) {
            // The colour is chosen by text prefix alone: a message beginning "Event konnte" is
            // shown in GreekDanger, and any other message, in any language, is shown in GreekBlue.
            Text(manageStatus.value, color = if (manageStatus.value.startsWith("Event konnte")) GreekDanger else GreekBlue)
        }
    }
}
