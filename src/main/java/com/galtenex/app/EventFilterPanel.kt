/*
 * Draws the filter section of the events list: a heading, a hint, a grid of eight filter buttons
 * and three count tiles. The selected filter key lives in a MutableState owned by the caller. A
 * tap writes a fixed German key into it, and the caller filters its events by that key. The grid
 * is built from rows of three, three and two buttons, and spacers pad short rows so the buttons
 * line up in columns. The counts are handed in already computed, and the panel only formats them.
 */
package com.galtenex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A stateless object. Its invoke is an extension on ColumnScope, so callers bring it into scope
 * with with(EventFilterPanel) from inside a Column, as EventsScreen does.
 */
internal object EventFilterPanel {
    /**
     * Reads filter.value to mark the selected button and writes it on tap. The list and the two
     * counts are only displayed. For the third row of two buttons, repeat(3 - 2) adds one spacer.
     */
    @Composable
    operator fun ColumnScope.invoke(
        language: String,
        filter: MutableState<String>,
        filteredEvents: List<CyprusEvent>,
        openSeats: Int,
        joinedCount: Int
    ) {
        // Every tx call lists texts in one order: German, English, Greek, Russian, Chinese.
        Text(
            tx(
                language,
                "Treffen entdecken",
                "Discover meetups",
                "Ανακάλυψη συναντήσεων",
                "Найти встречи",
                "发现聚会"
            ),
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp
        )
        // The hint sits under the heading and above the button grid.
        Text(
            tx(
                language,
                "Filtere nach Zeit, freien Plaetzen oder Treffen, bei denen du schon dabei bist.",
                "Filter by time, open seats or meetups you already joined.",
                "Φίλτραρε ανά ώρα, θέσεις ή συναντήσεις όπου συμμετέχεις.",
                "Фильтруйте по времени, местам или вашим встречам.",
                "按时间、空位或已加入聚会筛选。"
            ),
            color = GreekSubtle,
            fontSize = 12.sp
        )
        // The first value of each pair is the key stored in filter and compared on selection; the
        // second is only the shown label. Keys stay fixed while labels follow the language, so a
        // chosen filter stays selected when the language changes. Keep the keys unchanged, because
        // the stored value must match one of them.
        listOf(
            listOf(
                "Empfohlen" to tx(language, "Empfohlen", "For you", "Για σένα", "Для вас", "推荐"),
                "Offiziell" to tx(language, "Offiziell", "Official", "Επίσημο", "Официально", "官方"),
                "Heute" to tx(language, "Heute", "Today", "Σήμερα", "Сегодня", "今天")
            ),
            listOf(
                "Morgen" to tx(language, "Morgen", "Tomorrow", "Αύριο", "Завтра", "明天"),
                "Wochenende" to tx(
                    language,
                    "Wochenende",
                    "Weekend",
                    "Σαββατοκύριακο",
                    "Выходные",
                    "周末"
                ),
                "Frei" to tx(language, "Freie Plaetze", "Open seats", "Θέσεις", "Свободно", "有空位")
            ),
            listOf(
                "Meine" to tx(language, "Meine", "Mine", "Δικά μου", "Мои", "我的"),
                "Favoriten" to tx(
                    language,
                    "Favoriten",
                    "Favorites",
                    "Αγαπημένα",
                    "Избранное",
                    "收藏"
                )
            )
        ).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every button and padding spacer gets equal weight, so buttons line up in columns
                // across rows.
                row.forEach { item ->
                    Box(Modifier.weight(1f)) {
                        // Tapping the selected button sets the same key again, so a filter is
                        // never cleared this way, only replaced.
                        ModeButton(
                            item.second,
                            filter.value == item.first
                        ) { filter.value = item.first }
                    }
                }
                // Pad short rows so every button keeps a third of the width
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The first count reflects the list after the current filter; the other two come in as
        // given.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The size of the already filtered list, so an empty result shows 0.
            AdminMetric(
                filteredEvents.size.toString(),
                tx(language, "Treffen", "Meetups", "Συναντήσεις", "Встречи", "聚会"),
                Modifier.weight(1f)
            )
            // Shown exactly as passed in; EventsScreen sums it over all events, not only the
            // filtered ones.
            AdminMetric(
                openSeats.toString(),
                tx(language, "Freie Plaetze", "Open seats", "Θέσεις", "Места", "空位"),
                Modifier.weight(1f)
            )
            // Shown as passed in; EventsScreen counts only the "joined" status here, so waitlisted
            // events are not included.
            AdminMetric(
                joinedCount.toString(),
                tx(language, "Dabei", "Joined", "Μέσα", "Участвуете", "已加入"),
                Modifier.weight(1f)
            )
        }
    }
}
