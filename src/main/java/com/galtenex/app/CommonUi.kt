/*
 * Shared Compose building blocks used across the app's screens, each a thin wrapper with fixed
 * spacing and the palette colors from Core. Most are stateless: the caller owns the value and gets
 * changes through a callback, as with GlassTextField, ChoiceRow and PreferenceRow. That means
 * typed text or a toggled switch only appears once the caller stores it and recomposes.
 */
package com.galtenex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun Badge(text: String) {
    // RoundedCornerShape(50) rounds by 50 percent of the height, giving a pill with fully round
    // ends.
    Text(
        text,
        color = Color.White,
        modifier = Modifier
            .background(GreekBlue, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
fun GlassTextField(label: String, value: String, onValueChange: (String) -> Unit) {
    // The field has no state of its own; if onValueChange does not store the value, the text does
    // not change.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
    )
}

// A full-width toggle; the selected one is filled. A small side padding leaves a third of a row
// room for whole words.
@Composable
fun ModeButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // Used by both variants, so selected and unselected buttons keep the same size and do not jump
    // when toggled.
    val padding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), contentPadding = padding) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), contentPadding = padding) { Text(label, color = GreekBlue) }
    }
}

// Each item is (value, label); a tap selects the value. Chips wrap onto further lines.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChoiceRow(items: List<Pair<String, String>>, selectedValue: String, onSelected: (String) -> Unit) {
    // FlowRow wraps chips onto new lines, and the end padding spaces them within a line.
    FlowRow {
        items.forEach { (value, label) ->
            FilterChip(
                selected = value == selectedValue,
                onClick = { onSelected(value) },
                label = { Text(label) },
                modifier = Modifier.padding(end = 6.dp),
            )
        }
    }
}

// No image loader is part of the app, so the avatar shows the name's initials.
@Composable
fun Avatar(name: String, avatarUrl: String, modifier: Modifier = Modifier) {
    // Takes the first letter of at most two non-blank words, e.g. "anna maria lopez" gives "AM";
    // extra spaces produce empty parts that the filter drops.
    val initials = name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(modifier.size(40.dp).background(GreekBlue, CircleShape), contentAlignment = Alignment.Center) {
        // A name with no letters gives an empty string, shown as "?".
        Text(initials.ifBlank { "?" }, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PreferenceRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The text column takes all remaining width via weight, so the switch always sits at the end
    // of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = GreekText, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = GreekSubtle)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    // The white card with a thin CyprusLine border is the common container used by the screens.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, CyprusLine),
    ) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

@Composable
fun AdminMetric(value: String, label: String, modifier: Modifier) {
    // The modifier has no default, so the caller has to size the metric, e.g. with a weight inside
    // a Row.
    Column(modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(10.dp)) {
        Text(value, color = GreekBlue, fontWeight = FontWeight.Bold)
        Text(label, color = GreekSubtle)
    }
}
