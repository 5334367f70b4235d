/*
 * Renders an input form for one tile: a note field, place and date fields side by side, a
 * three-way choice of participation mode, and a save button. All field values live in MutableState
 * objects passed in by the caller, so typing writes straight into that shared state and
 * recomposition shows the new value. Pressing save sets a status text, hands the current values to
 * the onSaveTileInput callback, and displays whatever string that callback reports back.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The class keeps no state of its own, so the caller must hold these MutableState instances across
 * recompositions; if they were recreated on each composition, entered text would reset.
 */
internal class TileInputContent(
    private val language: String,
    private val note: MutableState<String>,
    private val status: MutableState<String>,
    private val onSaveTileInput: (TileDetail, String, String, String, String, (String) -> Unit) -> Unit,
    private val detail: TileDetail,
    private val city: MutableState<String>,
    private val date: MutableState<String>,
    private val contactWish: MutableState<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(tx(language, "Eingabe", "Input", "Εισαγωγή", "Ввод", "输入"), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(tx(language, "Diese Daten werden in deiner ConnectCy-Datenbank gespeichert.", "This data is saved in your ConnectCy database.", "Αυτά τα δεδομένα αποθηκεύονται στη βάση ConnectCy.", "Эти данные сохраняются в базе ConnectCy.", "这些数据会保存到 ConnectCy 数据库。"), color = GreekSubtle)
        Spacer(Modifier.height(6.dp))
        GlassTextField(tx(language, "Notiz / Frage", "Note / question", "Σημείωση / ερώτηση", "Заметка / вопрос", "备注 / 问题"), note.value, { note.value = it })
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both boxes get weight 1f, so the place and date fields each take half of the row
            // width left after the 8dp gap.
            Box(Modifier.weight(1f)) {
                GlassTextField(tx(language, "Ort / Stadt", "Place / city", "Μέρος / πόλη", "Место / город", "地点 / 城市"), city.value, { city.value = it })
            }
            Box(Modifier.weight(1f)) {
                GlassTextField(tx(language, "Datum", "Date", "Ημερομηνία", "Дата", "日期"), date.value, { date.value = it })
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The stored value stays the German key; only the label is localized.
            listOf(
                "Teilnehmen" to tx(language, "Teilnehmen", "Join", "Συμμετοχή", "Участвовать", "参加"),
                "Merken" to tx(language, "Merken", "Save", "Αποθήκευση", "Сохранить", "收藏"),
                "Kontakt" to tx(language, "Kontakt", "Contact", "Επαφή", "Контакт", "联系")
            ).forEach { (value, label) ->
                Box(Modifier.weight(1f)) {
                    // Selection is an exact match against the German key, so a contactWish holding
                    // any other value, such as an empty string, highlights no button.
                    ModeButton(label, contactWish.value == value) { contactWish.value = value }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // A blank or whitespace-only note, e.g. "  ", is replaced by detail.summary before
        // sending; city, date and contact wish are passed as they are, even when empty.
        Button(
            onClick = {
                status.value = "Speichere..."
                onSaveTileInput(detail, note.value.ifBlank { detail.summary }, city.value, date.value, contactWish.value) {
                    // The callback's string replaces the "Speichere..." placeholder, which stays
                    // on screen until the callback is invoked.
                    status.value = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White)
        ) {
            TileInputButtonContent(language)
        }
        // The status line appears only when status is non-blank, so an empty initial status shows
        // nothing.
        if (status.value.isNotBlank()) Text(status.value, color = GreekBlue, fontWeight = FontWeight.SemiBold)
    }
}
