/*
 * Builds the home, events and map screens. HomeScreen and EventsScreen both end with the same
 * EventList and CreateEventForm. Home lists every event. Events first filters them through
 * matchesFilter, using the key that EventFilterPanel stores. MapScreen maps each event's
 * coordinates onto a canvas through a fixed longitude and latitude box, and lists the same events
 * below the canvas. Data comes in as lists and leaves through callbacks: favorite toggles are
 * suspend calls launched in a remembered scope, and event creation goes through
 * CreateEventCallback with parsed and clamped values.
 */
package com.galtenex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// title, description, city, venue, startsAt, category, latitude, longitude, maxParticipants,
// visibility, participantDetails, genderRestriction, ageRecommendation, ageDelta, invitee name
// and e-mail, then the result.
internal typealias CreateEventCallback =
    (String, String, String, String, String, String, Double, Double, Int, String, String, String, Int, Int, String, String, (CyprusEvent?, String) -> Unit) -> Unit

/**
 * Returns a new modifier chain on each call; callers append scrolling and top padding to it.
 */
private fun screenModifier() = Modifier.fillMaxSize().padding(horizontal = 16.dp)

/**
 * Draws, from top to bottom: the hero image with a greeting, an update button when one applies,
 * the shell message, discover tiles, the events header, all events, and the creation form.
 */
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
    onCreateEvent: CreateEventCallback,
    onOpenEvent: (CyprusEvent) -> Unit,
    onOpenPremium: () -> Unit,
    onFavoriteEvent: suspend (String) -> CyprusEvent,
    onUnfavoriteEvent: suspend (String) -> String,
) {
    // The whole screen scrolls as one column. EventList draws its cards in a plain loop, so every
    // event card is composed at once.
    Column(screenModifier().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.padding(top = 12.dp)) {
            // A decorative image with a null content description, so screen readers skip it; the
            // greeting is laid over its bottom-left corner.
            Image(
                painterResource(R.drawable.cyconnect_hero_cyprus),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop,
            )
            Text(
                tx(language, "Hallo ${user.displayName}", "Hello ${user.displayName}", "Γεια σου ${user.displayName}", "Привет, ${user.displayName}", "你好，${user.displayName}"),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
            )
        }
        // The update offer needs a strictly higher versionCode: 42 against an installed 41 shows
        // it, while an equal code or a null version hides it.
        if (latestVersion != null && latestVersion.versionCode > BuildConfig.VERSION_CODE) {
            // Only the APK URL goes to the caller; opening or installing it happens there.
            OutlinedButton(onClick = { onOpenUpdate(latestVersion.apkUrl) }, modifier = Modifier.fillMaxWidth()) {
                Text(tx(language, "Version ${latestVersion.versionName} installieren", "Install version ${latestVersion.versionName}", "Εγκατάσταση έκδοσης ${latestVersion.versionName}", "Установить версию ${latestVersion.versionName}", "安装版本 ${latestVersion.versionName}"))
            }
        }
        // A blank message takes no space.
        if (message.isNotBlank()) Text(message, color = GreekBlue, fontWeight = FontWeight.SemiBold)
        // Each tile hands its title, subtitle, type and city to onSelect as a TileDetail.
        discoverVisuals(language).forEach { tile ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brush.horizontalGradient(tile.gradient))
                    .clickable { onSelect(TileDetail(tile.title, tile.subtitle, tile.type, tile.city)) }.padding(14.dp),
            ) {
                Text(tile.title, color = Color.White, fontWeight = FontWeight.Bold)
                Text(tile.subtitle, color = Color.White, fontSize = 12.sp)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tx(language, "Aktuelle Treffen", "Current meetups", "Τρέχουσες συναντήσεις", "Текущие встречи", "近期聚会"), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Reload only calls onRefresh; the list changes when the caller passes new events.
            TextButton(onClick = onRefresh) { Text(tx(language, "Neu laden", "Reload", "Επαναφόρτωση", "Перезагрузить", "重新加载")) }
        }
        // Home passes the full list, with no filter applied.
        EventList(events, language, onOpenEvent, onFavoriteEvent, onUnfavoriteEvent)
        CreateEventForm(user, language, onCreateEvent, onOpenPremium)
    }
}

/**
 * Only the titles and subtitles follow the language; the other strings such as "Ort" and
 * "Limassol" stay fixed in every language.
 */
private fun discoverVisuals(language: String) = listOf(
    DiscoverVisual(
        tx(language, "Strand & Sonnenuntergang", "Beach & sunset", "Παραλία & ηλιοβασίλεμα", "Пляж и закат", "海滩与日落"),
        tx(language, "Treffen am Meer in Limassol", "Meetups by the sea in Limassol", "Συναντήσεις στη θάλασσα στη Λεμεσό", "Встречи у моря в Лимасоле", "利马索尔海边聚会"),
        "Ort", "Limassol", listOf(GreekBlue, CyprusPeach),
    ),
    DiscoverVisual(
        tx(language, "Altstadt Nikosia", "Nicosia old town", "Παλιά πόλη Λευκωσίας", "Старый город Никосии", "尼科西亚老城"),
        tx(language, "Cafes, Kultur und Maerkte", "Cafes, culture and markets", "Καφέ, πολιτισμός και αγορές", "Кафе, культура и рынки", "咖啡、文化与市场"),
        "Kultur", "Nikosia", listOf(GreekSubtle, GreekBlue),
    ),
    DiscoverVisual(
        tx(language, "Troodos-Berge", "Troodos mountains", "Όρη Τροόδους", "Горы Троодос", "特罗多斯山"),
        tx(language, "Wandern und Bergdoerfer", "Hiking and mountain villages", "Πεζοπορία και ορεινά χωριά", "Походы и горные деревни", "徒步与山村"),
        "Natur", "Troodos", listOf(Color(0xFF2E7D32), CyprusPeach),
    ),
)

@Composable
internal fun EventsScreen(
    events: List<CyprusEvent>,
    user: UserProfile,
    language: String,
    onCreateEvent: CreateEventCallback,
    onSelectTile: (TileDetail) -> Unit,
    onOpenEvent: (CyprusEvent) -> Unit,
    onOpenPremium: () -> Unit,
    onFavoriteEvent: suspend (String) -> CyprusEvent,
    onUnfavoriteEvent: suspend (String) -> String,
) {
    // The key starts as "Empfohlen", which matchesFilter sends to its else branch, so the list
    // starts unfiltered.
    val filter = remember { mutableStateOf("Empfohlen") }
    // Recomputed on every recomposition, so a changed filter or events list shows at once.
    val filtered = events.filter { matchesFilter(it, filter.value, user) }
    // Summed over all events, not only the filtered ones, and clamped per event. Events at 5 of 8
    // and 10 of 8 give 3 + 0 = 3, not 1.
    val openSeats = events.sumOf { (it.maxParticipants - it.participants).coerceAtLeast(0) }
    // Counts only "joined"; waitlisted events are left out here, unlike the "Meine" filter.
    val joinedCount = events.count { it.userStatus == "joined" }
    Column(screenModifier().verticalScroll(rememberScrollState()).padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The with block makes the panel's ColumnScope invoke callable on this Column's scope.
        with(EventFilterPanel) { invoke(language, filter, filtered, openSeats, joinedCount) }
        EventList(filtered, language, onOpenEvent, onFavoriteEvent, onUnfavoriteEvent)
        CreateEventForm(user, language, onCreateEvent, onOpenPremium)
    }
}

// Dates are compared as the yyyy-MM-dd prefix of startsAt, in the device's time zone.
private fun day(offset: Int): String {
    // A fresh Calendar in the device's default time zone, set to now.
    val calendar = Calendar.getInstance()
    // Calendar.add rolls the larger fields over, so an offset of 1 on the last day of a year gives
    // the first day of the next.
    calendar.add(Calendar.DAY_OF_YEAR, offset)
    // Locale.US keeps the digits ASCII, so the result can be compared with the stored startsAt
    // text.
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
}

/**
 * The keys here must match the keys EventFilterPanel stores. Any other value, "Empfohlen"
 * included, matches every event.
 */
private fun matchesFilter(event: CyprusEvent, filter: String, user: UserProfile): Boolean {
    // The first ten characters are the yyyy-MM-dd part of startsAt; a shorter string is kept whole
    // and never equals a day.
    val date = event.startsAt.take(10)
    return when (filter) {
        "Offiziell" -> event.isOfficial
        "Heute" -> date == day(0)
        "Morgen" -> date == day(1)
        // The coming Saturday and Sunday, or only today when it is Sunday.
        "Wochenende" -> {
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. On Wednesday (4), toSunday is 4,
            // giving offsets 3 and 4. On Saturday (7) it is 1, giving 0 and 1. On Sunday it is 0,
            // giving -1 and 0.
            val toSunday = (8 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7
            // The filter drops the -1 offset on Sundays, and day turns each remaining offset into
            // a date string.
            date in listOf(toSunday - 1, toSunday).filter { it >= 0 }.map(::day)
        }
        "Frei" -> event.participants < event.maxParticipants
        "Meine" -> event.userStatus == "joined" || event.userStatus == "waitlisted" || event.creatorId == user.id
        "Favoriten" -> event.isFavorite
        else -> true
    }
}

/**
 * Draws one card per event in a plain loop, with a favorite star and a single status line below
 * all cards.
 */
@Composable
private fun EventList(
    events: List<CyprusEvent>,
    language: String,
    onOpenEvent: (CyprusEvent) -> Unit,
    onFavoriteEvent: suspend (String) -> CyprusEvent,
    onUnfavoriteEvent: suspend (String) -> String,
) {
    // The scope belongs to this composition, so favorite calls still running when the list leaves
    // the screen are cancelled.
    val scope = rememberCoroutineScope()
    // One status for the whole list: the last finished toggle sets it, and a success clears it.
    var status by remember { mutableStateOf("") }
    // The empty text replaces the cards; the loop below then draws nothing.
    if (events.isEmpty()) Text(tx(language, "Keine Treffen gefunden.", "No meetups found.", "Δεν βρέθηκαν συναντήσεις.", "Встречи не найдены.", "没有找到聚会。"), color = GreekMuted)
    events.forEach { event ->
        Box(Modifier.clickable { onOpenEvent(event) }) {
            GlassCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(event.title, color = GreekText, fontWeight = FontWeight.Bold)
                        // take(16) keeps date and minutes, and the T becomes a space, so
                        // "yyyy-MM-ddTHH:mm" reads as "yyyy-MM-dd HH:mm".
                        Text("${event.city} · ${event.venue} · ${event.startsAt.take(16).replace('T', ' ')}", color = GreekSubtle, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 4.dp)) {
                            Badge(participationLabel(event.userStatus, language))
                            // Shown as participants over the limit, for example 5/8.
                            Badge("${event.participants}/${event.maxParticipants}")
                            if (event.isOfficial) Badge(tx(language, "Offiziell", "Official", "Επίσημο", "Официально", "官方"))
                        }
                    }
                    // The shell reloads the events after either call, which flips the star.
                    IconButton(onClick = {
                        scope.launch {
                            // Which call runs depends on isFavorite as it was when this card was
                            // composed; a thrown exception turns into the error text.
                            status = try {
                                // Both return values are discarded; only success or failure
                                // matters here.
                                if (event.isFavorite) onUnfavoriteEvent(event.id) else onFavoriteEvent(event.id)
                                ""
                            } catch (e: Exception) {
                                "Favorit konnte nicht gespeichert werden: ${e.message}"
                            }
                        }
                    }) {
                        // The icon and its accessibility text both follow isFavorite, so they
                        // change together once the events are reloaded.
                        Icon(
                            if (event.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                            contentDescription = if (event.isFavorite) {
                                tx(language, "Favorit entfernen", "Remove favourite", "Αφαίρεση αγαπημένου", "Убрать из избранного", "取消收藏")
                            } else {
                                tx(language, "Als Favorit merken", "Add favourite", "Προσθήκη στα αγαπημένα", "В избранное", "收藏")
                            },
                            tint = GreekBlue,
                        )
                    }
                }
            }
        }
    }
    // Favorite errors appear in red below the whole list.
    if (status.isNotBlank()) Text(status, color = GreekDanger)
}

// The form opens on demand; numbers are clamped as ManageEventSection clamps them, and startsAt
// is built the same way.
@Composable
private fun CreateEventForm(user: UserProfile, language: String, onCreateEvent: CreateEventCallback, onOpenPremium: () -> Unit) {
    // All form fields are remembered outside the if (open) block, so closing and reopening the
    // form keeps what was typed.
    var open by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Taken from the profile on first composition only; later profile changes do not refill the
    // field.
    var city by remember { mutableStateOf(user.city) }
    var venue by remember { mutableStateOf("") }
    // Tomorrow's date, computed once when the form is first composed.
    var date by remember { mutableStateOf(day(1)) }
    var time by remember { mutableStateOf("19:00") }
    var category by remember { mutableStateOf("Treffen") }
    var limit by remember { mutableStateOf("8") }
    var visibility by remember { mutableStateOf("public") }
    var details by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("all") }
    var age by remember { mutableStateOf("") }
    var delta by remember { mutableStateOf("") }
    // Prefilled with Nicosia; the callback needs coordinates.
    var latitude by remember { mutableStateOf("35.17") }
    // Kept as text so the field can hold any input; it is parsed only on submit.
    var longitude by remember { mutableStateOf("33.36") }
    var inviteeName by remember { mutableStateOf("") }
    var inviteeEmail by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // Toggles the card below; the state above survives the toggle.
    OutlinedButton(onClick = { open = !open }, modifier = Modifier.fillMaxWidth()) {
        Text(tx(language, "Neues Treffen", "New meetup", "Νέα συνάντηση", "Новая встреча", "新聚会"))
    }
    if (open) GlassCard {
        GlassTextField(tx(language, "Titel", "Title", "Τίτλος", "Название", "标题"), title) { title = it }
        GlassTextField(tx(language, "Beschreibung", "Description", "Περιγραφή", "Описание", "描述"), description) { description = it }
        // This label comes from the key-based t lookup rather than an inline tx list.
        GlassTextField(t(language, "city"), city) { city = it }
        GlassTextField(tx(language, "Treffpunkt", "Meeting point", "Σημείο συνάντησης", "Место встречи", "集合地点"), venue) { venue = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Datum", "Date", "Ημερομηνία", "Дата", "日期"), date) { date = it } }
            Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Uhrzeit", "Time", "Ώρα", "Время", "时间"), time) { time = it } }
        }
        // Stores the German category key, not the label.
        CategoryPicker(language, category) { category = it }
        // Premium is any tier other than "free", and the admin and moderator roles count too.
        val premiumParticipantLists = user.premiumTier != "free" || user.role in listOf("admin", "moderator")
        VisibilityPicker(language, visibility, premiumParticipantLists) { visibility = it }
        // Users without the option see a link to the premium screen instead.
        if (!premiumParticipantLists) {
            TextButton(onClick = onOpenPremium) {
                Text(tx(language, "Geschlossene Teilnehmerlisten mit Premium", "Closed participant lists with Premium", "Κλειστές λίστες με Premium", "Закрытые списки с Premium", "高级版可用封闭名单"))
            }
        }
        // Free text; an empty or non-numeric limit becomes 8 on submit.
        GlassTextField(tx(language, "Teilnehmerlimit", "Participant limit", "Όριο συμμετεχόντων", "Лимит участников", "人数上限"), limit) { limit = it }
        GlassTextField(tx(language, "Nur fuer Teilnehmer sichtbar", "Visible only to participants", "Ορατό μόνο στους συμμετέχοντες", "Видно только участникам", "仅参与者可见"), details) { details = it }
        GenderRestrictionPicker(language, gender) { gender = it }
        // Both values are written on every change, since the picker always sends the pair.
        AgeRecommendationPicker(language, age, delta) { a, d -> age = a; delta = d }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Breitengrad", "Latitude", "Γεωγρ. πλάτος", "Широта", "纬度"), latitude) { latitude = it } }
            Box(Modifier.weight(1f)) { GlassTextField(tx(language, "Laengengrad", "Longitude", "Γεωγρ. μήκος", "Долгота", "经度"), longitude) { longitude = it } }
        }
        GlassTextField(tx(language, "Einladen: Name", "Invite: name", "Πρόσκληση: όνομα", "Пригласить: имя", "邀请：姓名"), inviteeName) { inviteeName = it }
        GlassTextField(tx(language, "Einladen: E-Mail", "Invite: email", "Πρόσκληση: email", "Пригласить: email", "邀请：邮箱"), inviteeEmail) { inviteeEmail = it }
        // Parsing and clamping happen only here. A limit of "150" sends 100, "1" sends 2 and ""
        // sends 8. An age of "200" sends 120, a delta of "abc" sends 0, and unparsable coordinates
        // fall back to 35.17 and 33.36. The returned event is not used; only the message is kept.
        Button(
            onClick = {
                onCreateEvent(
                    title, description, city, venue, cyprusStartsAt(date, time), category,
                    latitude.toDoubleOrNull() ?: 35.17, longitude.toDoubleOrNull() ?: 33.36,
                    limit.toIntOrNull()?.coerceIn(2, 100) ?: 8, visibility, details, gender,
                    age.toIntOrNull()?.coerceIn(0, 120) ?: 0, delta.toIntOrNull()?.coerceIn(0, 40) ?: 0,
                    inviteeName, inviteeEmail,
                ) { _, result -> status = result }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GreekBlue, contentColor = Color.White),
        ) { Text(tx(language, "Treffen erstellen", "Create meetup", "Δημιουργία συνάντησης", "Создать встречу", "创建聚会")) }
        // Shows the latest result from onCreateEvent, success or error alike.
        if (status.isNotBlank()) Text(status, color = GreekBlue)
    }
}

// Longitude 32.2..34.7 and latitude 34.5..35.8 span the canvas; markers outside are clipped.
private fun mapPosition(event: CyprusEvent, width: Float, height: Float) =
    Offset(((event.longitude!! - 32.2) / 2.5 * width).toFloat(), ((35.8 - event.latitude!!) / 1.3 * height).toFloat())

/**
 * Shows a simple projected map with a marker for each located event, and below it a tappable list
 * of the same events.
 */
@Composable
internal fun MapScreen(events: List<CyprusEvent>, user: UserProfile, language: String, onOpenTile: (TileDetail) -> Unit) {
    // Only events with both coordinates are kept, so the !! in mapPosition never meets a null
    // here.
    val mapped = events.filter { it.latitude != null && it.longitude != null }
    // Map taps and list taps both open a TileDetail of type "Event" that carries the event itself.
    val open = { event: CyprusEvent -> onOpenTile(TileDetail(event.title, event.description, "Event", event.city, event)) }
    // Used both as the heading and as the canvas's accessibility description.
    val mapLabel = tx(language, "Karte von Zypern", "Map of Cyprus", "Χάρτης της Κύπρου", "Карта Кипра", "塞浦路斯地图")
    Column(screenModifier().verticalScroll(rememberScrollState()).padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(mapLabel, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(tx(language, "${mapped.size} Treffen mit Ort", "${mapped.size} meetups with a location", "${mapped.size} συναντήσεις με τοποθεσία", "Встреч с местом: ${mapped.size}", "${mapped.size} 个有位置的聚会"), color = GreekSubtle)
        // With aspectRatio 1.6 the height is width / 1.6, so a canvas 400 px wide is 250 px tall.
        // The pointerInput key is mapped, so the tap handler restarts with the current list.
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(12.dp)).clipToBounds()
                .background(Color(0xFFD8EAF6)).semantics { contentDescription = mapLabel }
                .pointerInput(mapped) {
                    // A tap opens the nearest marker within 32 dp.
                    detectTapGestures { tap ->
                        mapped.minByOrNull { (mapPosition(it, size.width.toFloat(), size.height.toFloat()) - tap).getDistance() }
                            ?.takeIf { (mapPosition(it, size.width.toFloat(), size.height.toFloat()) - tap).getDistance() < 32.dp.toPx() }
                            ?.let(open)
                    }
                },
        ) {
            // Each marker is a 9 dp white disc under a 6 dp blue dot. At longitude 33.36 and
            // latitude 35.17 on a 400 × 250 canvas, the centre is (0.464 × 400, 0.485 × 250),
            // about (186, 121).
            mapped.forEach {
                drawCircle(Color.White, 9.dp.toPx(), mapPosition(it, size.width, size.height))
                drawCircle(GreekBlue, 6.dp.toPx(), mapPosition(it, size.width, size.height))
            }
        }
        // This list lets users open events whose markers overlap or fall outside the visible box.
        mapped.forEach { event ->
            Column(Modifier.fillMaxWidth().clickable { open(event) }.padding(vertical = 6.dp)) {
                Text(event.title, color = GreekText, fontWeight = FontWeight.SemiBold)
                // Locale.US formats the coordinates with a decimal point and three decimals, for
                // example "35.170, 33.360".
                Text("${event.city} · ${event.venue} · ${"%.3f, %.3f".format(Locale.US, event.latitude, event.longitude)}", color = GreekSubtle, fontSize = 12.sp)
            }
        }
    }
}
