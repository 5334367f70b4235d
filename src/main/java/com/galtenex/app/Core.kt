/*
 * Shared constants and helpers: the color palette, the five-language text lookup, label mappers,
 * ApiClient factories, a JSON helper and Cyprus start-time formatting. All text goes through tx,
 * and the texts table keeps the same language order, so t and tx pick the same language for a
 * given code.
 */
package com.galtenex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

val GreekBlue = Color(0xFF0D5EAF)
val GreekText = Color(0xFF17212F)
val GreekSubtle = Color(0xFF3F4C5E)
val GreekMuted = Color(0xFF6B7687)
val GreekDanger = Color(0xFFC62828)
val CyprusPeach = Color(0xFFF6B98A)
val CyprusLine = Color(0xFFD3DAE4)

/**
 * The codes tx understands; sanitizeLanguage keeps only these.
 */
private val supportedLanguages = listOf("de", "en", "el", "ru", "zh")

// A blank value stays blank so callers can fall back to their current choice; anything unknown
// becomes German.
fun sanitizeLanguage(language: String): String {
    // Examples: " EN " gives "en", "fr" gives "de", and blank input gives "".
    val clean = language.trim().lowercase()
    return if (clean.isBlank() || clean in supportedLanguages) clean else "de"
}

// Texts are given in the order German, English, Greek, Russian, Chinese; German is the fallback.
fun tx(language: String, de: String, en: String, el: String, ru: String, zh: String): String =
    when (language) {
        "en" -> en
        "el" -> el
        "ru" -> ru
        "zh" -> zh
        else -> de
    }

/**
 * Each list holds exactly five entries in tx's order; t indexes them 0 to 4, so a shorter list
 * would throw.
 */
private val texts = mapOf(
    "city" to listOf("Stadt", "City", "Πόλη", "Город", "城市"),
    "name" to listOf("Name", "Name", "Όνομα", "Имя", "姓名"),
    "email" to listOf("E-Mail", "Email", "Email", "Email", "邮箱"),
    "error" to listOf("Fehler", "Error", "Σφάλμα", "Ошибка", "错误"),
    "notifications_body" to listOf(
        "Lege fest, worueber wir dich informieren.", "Choose what we notify you about.",
        "Επίλεξε για τι σε ενημερώνουμε.", "Выбери, о чем мы сообщаем.", "选择我们通知你的内容。",
    ),
    "privacy_title" to listOf("Datenschutz", "Privacy", "Απόρρητο", "Конфиденциальность", "隐私"),
    "privacy_body" to listOf(
        "Du bestimmst, wer dich sieht und was wir speichern.", "You decide who sees you and what we store.",
        "Εσύ αποφασίζεις ποιος σε βλέπει και τι αποθηκεύουμε.", "Ты решаешь, кто тебя видит и что мы храним.",
        "由你决定谁能看到你以及我们保存什么。",
    ),
    "profile_visible_for" to listOf("Profil sichtbar fuer", "Profile visible to", "Προφίλ ορατό σε", "Профиль виден", "个人资料可见范围"),
    "location_visible" to listOf("Standort sichtbar", "Location visible", "Ορατή τοποθεσία", "Видимость места", "位置可见性"),
    "save_privacy" to listOf("Datenschutz speichern", "Save privacy", "Αποθήκευση απορρήτου", "Сохранить настройки", "保存隐私设置"),
    "data_rights" to listOf("Deine Datenrechte", "Your data rights", "Τα δικαιώματά σου", "Твои права на данные", "你的数据权利"),
)

fun t(language: String, key: String): String {
    // An unknown key is returned as is, which keeps missing texts visible on screen.
    val slots = texts[key] ?: return key
    return tx(language, slots[0], slots[1], slots[2], slots[3], slots[4])
}

fun participationLabel(status: String, language: String): String = when (status) {
    "joined" -> tx(language, "Angemeldet", "Joined", "Συμμετέχεις", "Участвуешь", "已加入")
    "waitlisted" -> tx(language, "Warteliste", "Waitlist", "Λίστα αναμονής", "Лист ожидания", "候补")
    else -> tx(language, "Nicht angemeldet", "Not joined", "Δεν συμμετέχεις", "Не участвуешь", "未加入")
}

fun visibilityLabel(value: String, language: String): String = when (value) {
    "public" -> tx(language, "Oeffentlich", "Public", "Δημόσιο", "Публично", "公开")
    "closed" -> tx(language, "Geschlossen", "Closed", "Κλειστό", "Закрыто", "封闭")
    "members" -> tx(language, "Mitglieder", "Members", "Μέλη", "Участники", "成员")
    else -> value
}

fun authedApi(apiUrl: String, token: String): ApiClient = ApiClient(apiUrl, token)

/**
 * Reads the current values at call time, so a client built later picks up a changed server address
 * or token.
 */
fun authedApi(apiUrl: MutableState<String>, token: MutableState<String>): ApiClient = ApiClient(apiUrl.value, token.value)

/**
 * An absent key, a JSON null and a value that optDouble cannot read (NaN) all give null.
 */
fun JSONObject.optNullableDouble(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }

// Joins a date (yyyy-MM-dd) and time (HH:mm) typed in Cyprus time with the offset Cyprus has then:
// +02:00 in winter, +03:00 in summer. Input that is no date and time is joined as typed with +03:00.
fun cyprusStartsAt(date: String, time: String): String {
    // The Asia/Nicosia zone lets Java apply the daylight-saving switch for the typed date itself.
    val local = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Nicosia") }
    // Parsing with ParsePosition returns null instead of throwing, so bad input falls through to
    // the fixed offset; e.g. a January date at 19:30 gives "+02:00", a July one "+03:00".
    val offset = local.parse("${date}T$time", ParsePosition(0))?.let { SimpleDateFormat("XXX", Locale.US).apply { timeZone = local.timeZone }.format(it) }
    // The seconds are always appended as ":00", so the result has the form yyyy-MM-ddTHH:mm:ss
    // plus offset.
    return "${date}T$time:00${offset ?: "+03:00"}"
}
