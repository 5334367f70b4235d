/*
 * Renders the privacy card: the title, the legal links, then either loading text or the editable
 * settings, a save button, six data-rights request buttons and a status line. Settings move
 * through the caller's privacy state. Each control writes a changed copy back, the save button
 * hands the current copy to saveSettings on the caller's scope, and each rights button passes its
 * request type with the create and reload callbacks to requestData. Both helpers receive
 * privacyStatus, and its text and prefix decide the message and its colour at the bottom of the
 * card.
 */
package com.galtenex.app

import android.content.Context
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the privacy settings editor. A null settings value means they are still loading. Edits
 * only replace the in-memory copy in `privacy`; nothing is saved until the save button is pressed.
 */
@Composable
internal fun ColumnScope.ProfilePrivacySection(
    language: String,
    context: Context,
    privacy: MutableState<PrivacySettings?>,
    scope: CoroutineScope,
    privacyStatus: MutableState<String>,
    onSavePrivacy: suspend (PrivacySettings) -> PrivacySettings,
    onCreateDataRequest: suspend (String, String) -> String,
    onLoadPrivacy: suspend () -> PrivacySettings,
) {
    // The title, body and legal links render before the null check, so they show even while
    // settings are still loading.
    Text(t(language, "privacy_title"), fontWeight = FontWeight.Bold)
    Text(t(language, "privacy_body"), color = GreekSubtle)
    LegalLinkPanel(language, context)
    // The value is read once into a local so the null check can smart-cast it, and every handler
    // below works on the same snapshot.
    val current = privacy.value
    // Until settings arrive, only the loading text appears, so no toggle or request button can act
    // on missing settings.
    if (current == null) {
        Text(
            tx(
                language,
                "Lade Datenschutz...",
                "Loading privacy...",
                "Φόρτωση privacy...",
                "Загружаем privacy...",
                "正在加载隐私设置...",
            ),
            color = GreekMuted,
        )
    } else {
        // Each selection writes a changed copy of `current` into `privacy`. That write triggers
        // recomposition, so the next edit starts from the updated value.
        Text(t(language, "profile_visible_for"), color = GreekSubtle)
        // In each pair, the first element is the value stored in profileVisibility and the second
        // is only its label. Example: with profileVisibility "members", tapping the third chip
        // writes a copy whose profileVisibility is "private", with every other field unchanged.
        ChoiceRow(
            items = listOf(
                "members" to tx(language, "Mitglieder", "Members", "Μέλη", "Участники", "成员"),
                "public" to visibilityLabel("public", language),
                "private" to tx(language, "Privat", "Private", "Ιδιωτικό", "Приватно", "私密"),
            ),
            selectedValue = current.profileVisibility,
            onSelected = { privacy.value = current.copy(profileVisibility = it) },
        )
        // Location uses the same value-to-label pairs for locationVisibility. The "city" label
        // reuses the key of the city text field.
        Text(t(language, "location_visible"), color = GreekSubtle)
        ChoiceRow(
            items = listOf(
                "city" to t(language, "city"),
                "hidden" to tx(language, "Versteckt", "Hidden", "Κρυφό", "Скрыто", "隐藏"),
                "exact" to tx(language, "Genau", "Exact", "Ακριβές", "Точно", "精确"),
            ),
            selectedValue = current.locationVisibility,
            onSelected = { privacy.value = current.copy(locationVisibility = it) },
        )
        // PreferenceRow gets a title, a subtitle and the current flag. Its trailing lambda
        // receives the new Boolean and stores it in one field of a fresh copy, leaving the other
        // flags as they were.
        PreferenceRow(
            tx(language, "Mitgliedersuche", "Member search", "Αναζήτηση μελών", "Поиск участников", "成员搜索"),
            tx(language, "Andere koennen dich finden", "Others can find you", "Οι άλλοι μπορούν να σε βρουν", "Другие могут найти вас", "其他人可以找到你"),
            current.allowMemberSearch,
        ) { privacy.value = current.copy(allowMemberSearch = it) }
        // The subtitle is a fixed version string, shown the same in every language.
        PreferenceRow(
            tx(language, "Datenschutz akzeptiert", "Privacy accepted", "Privacy αποδεκτό", "Privacy принято", "已接受隐私政策"),
            "Version 2026-06-07",
            current.privacyPolicyAccepted,
        ) { privacy.value = current.copy(privacyPolicyAccepted = it) }
        PreferenceRow(
            tx(language, "AGB akzeptiert", "Terms accepted", "Όροι αποδεκτοί", "Условия приняты", "已接受条款"),
            "Version 2026-06-07",
            current.termsAccepted,
        ) { privacy.value = current.copy(termsAccepted = it) }
        PreferenceRow(
            tx(language, "Analyse", "Analytics", "Analytics", "Аналитика", "分析"),
            tx(language, "Nutzungsanalyse nur mit Einwilligung", "Usage analytics only with consent", "Ανάλυση χρήσης μόνο με συγκατάθεση", "Аналитика только с согласием", "仅在同意后进行使用分析"),
            current.analyticsConsent,
        ) { privacy.value = current.copy(analyticsConsent = it) }
        PreferenceRow(
            tx(language, "Marketing-Einwilligung", "Marketing consent", "Συγκατάθεση marketing", "Согласие на маркетинг", "营销同意"),
            tx(language, "Kann jederzeit widerrufen werden", "Can be withdrawn anytime", "Μπορεί να ανακληθεί οποτεδήποτε", "Можно отозвать в любое время", "可随时撤回"),
            current.marketingConsent,
        ) { privacy.value = current.copy(marketingConsent = it) }
        // Unlike the profile save button, this button has no enabled guard and no spinner.
        // Feedback comes only through privacyStatus at the bottom of the card.
        Button(
            onClick = {
                scope.launch {
                    // This lambda captures `current` from the latest composition, so every edit
                    // made before the tap is included. Each tap launches its own coroutine, so
                    // repeated taps can start overlapping saves.
                    saveSettings(onSavePrivacy, current, privacy, privacyStatus)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White),
        ) { Text(t(language, "save_privacy")) }
        // The heading and the request buttons sit inside the non-null branch, so data requests can
        // only be made after the privacy settings have loaded. The buttons themselves do not read
        // `current`.
        Text(t(language, "data_rights"), color = GreekText, fontWeight = FontWeight.SemiBold)
        // Two rows of three buttons. Each pair holds the visible label first and the request type
        // second. "Export" is the same in every language.
        listOf(
            listOf(
                tx(language, "Auskunft", "Access", "Πρόσβαση", "Доступ", "访问") to "access",
                "Export" to "export",
                tx(language, "Loeschung", "Deletion", "Διαγραφή", "Удаление", "删除") to "deletion",
            ),
            listOf(
                tx(language, "Berichtigung", "Correction", "Διόρθωση", "Исправление", "更正") to "rectification",
                tx(language, "Widerspruch", "Objection", "Αντίρρηση", "Возражение", "反对") to "objection",
                tx(language, "Widerruf", "Withdraw", "Ανάκληση", "Отозвать", "撤回") to "withdraw_consent",
            ),
        ).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only `type` goes to the request. `weight(1f)` gives each button in a row an
                // equal share of the width.
                row.forEach { (label, type) ->
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // The loader and the state holder are passed along with the type.
                                // Each tap starts a separate request.
                                requestData(onCreateDataRequest, type, onLoadPrivacy, privacy, privacyStatus)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                    ) { Text(label) }
                }
            }
        }
        // A blank status shows no message. Any status without one of the two prefixes is shown in
        // the normal colour.
        if (privacyStatus.value.isNotBlank()) {
            // Error messages are recognised by their German prefixes
            Text(
                privacyStatus.value,
                color = if (privacyStatus.value.startsWith("Konnte") || privacyStatus.value.startsWith("Anfrage fehl")) GreekDanger else GreekBlue,
            )
        }
    }
}
