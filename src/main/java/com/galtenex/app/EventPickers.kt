/*
 * Small pickers for the event forms. Each one passes ChoiceRow a list of pairs: a fixed stored
 * value and a label in the current language. It also passes the current selection and a callback
 * that receives the stored value. The age picker instead shows two text fields and always reports
 * both values together.
 */
package com.galtenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The stored value is the first of each pair; only the label follows the language.
@Composable
internal fun CategoryPicker(language: String, selected: String, onSelected: (String) -> Unit) {
    // The stored values are German category keys, so a saved category does not depend on the UI
    // language.
    ChoiceRow(
        listOf(
            "Treffen" to tx(language, "Treffen", "Meetup", "Συνάντηση", "Встреча", "聚会"),
            "Sport" to tx(language, "Sport", "Sport", "Αθλητισμός", "Спорт", "运动"),
            "Kultur" to tx(language, "Kultur", "Culture", "Πολιτισμός", "Культура", "文化"),
            "Essen" to tx(language, "Essen", "Food", "Φαγητό", "Еда", "美食"),
        ),
        selected,
        onSelected,
    )
}

/**
 * The stored values "all", "women" and "men" are what CreateEventForm sends as genderRestriction.
 */
@Composable
internal fun GenderRestrictionPicker(language: String, selected: String, onSelected: (String) -> Unit) {
    ChoiceRow(
        listOf(
            "all" to tx(language, "Alle", "Everyone", "Όλοι", "Все", "所有人"),
            "women" to tx(language, "Frauen", "Women", "Γυναίκες", "Женщины", "女性"),
            "men" to tx(language, "Maenner", "Men", "Άνδρες", "Мужчины", "男性"),
        ),
        selected,
        onSelected,
    )
}

// A closed participant list is a premium option; premium members, admins and moderators get it.
@Composable
internal fun VisibilityPicker(language: String, selected: String, premiumParticipantLists: Boolean, onSelected: (String) -> Unit) {
    // Without the premium flag only "public" and "members" are offered; with it "closed" is added
    // as a third option.
    val values = listOf("public", "members") + if (premiumParticipantLists) listOf("closed") else emptyList()
    // The labels come from visibilityLabel, so they match the visibility text shown elsewhere.
    ChoiceRow(values.map { it to visibilityLabel(it, language) }, selected, onSelected)
}

// Age and delta stay text; the caller parses and clamps them when saving.
@Composable
internal fun AgeRecommendationPicker(language: String, age: String, delta: String, onChange: (String, String) -> Unit) {
    // The two fields share the row equally.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) {
            // Each field sends its new text together with the other field's current value. Typing
            // "30" with delta "5" calls onChange("30", "5").
            GlassTextField(tx(language, "Empfohlenes Alter", "Recommended age", "Προτεινόμενη ηλικία", "Рекомендуемый возраст", "建议年龄"), age) { onChange(it, delta) }
        }
        Box(Modifier.weight(1f)) {
            // Mirrors the age field: the new delta goes second, and the current age is passed
            // unchanged.
            GlassTextField(tx(language, "Alter +/- Jahre", "Age +/- years", "Ηλικία +/- έτη", "Возраст +/- лет", "年龄 +/- 岁"), delta) { onChange(age, it) }
        }
    }
}
