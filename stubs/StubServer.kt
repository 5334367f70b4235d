// Stand-in for the app's backend, written from the client's calls (ApiClient.kt); data in memory, 127.0.0.1
// only. Billing is a stand-in too: nothing is charged, receipts stay unpaid unless a test marks one paid.
package com.galtenex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

private class Fail(val code: Int, msg: String) : Exception(msg)

private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second ?: "") } }
private fun arr(items: List<Any>) = JSONArray(items)
private val STAFF = listOf("admin", "moderator")

private class User(
    val id: String, val email: String, val password: String?, var name: String,
    var city: String, var type: String, var lang: String, val provider: String = "",
) {
    var bio = ""; var avatar = ""; var tier = "free"; var role = "member"; var verified = false; var trust = 0
    val notif = obj(
        "push_enabled" to true, "email_enabled" to true, "event_reminders" to true, "event_updates" to true,
        "invitations" to true, "direct_messages" to true, "group_messages" to true,
        "weekly_digest" to false, "product_updates" to false, "marketing" to false,
    )
    val privacy = obj(
        "privacy_policy_accepted" to false, "terms_accepted" to false, "analytics_consent" to false,
        "marketing_consent" to false, "profile_visibility" to "members", "location_visibility" to "city",
        "allow_member_search" to true,
    )
    val favEvents = LinkedHashMap<String, String>()
    val favUsers = LinkedHashMap<String, String>()
    val pushTokens = mutableSetOf<String>()
}

private class Ev(val id: String, val creator: String, var data: JSONObject) {
    val joined = LinkedHashSet<String>(); val wait = mutableListOf<String>(); val checked = mutableSetOf<String>()
    var invites = 0
    val code = UUID.randomUUID().toString().take(8).uppercase()
    val max get() = data.getInt("max_participants")
    val title get() = data.getString("title")
}

private class Chat(val id: String, val type: String, val title: String, val members: MutableSet<String>, val groupId: String = "") {
    val messages = mutableListOf<JSONObject>(); var lastMessage = ""; var lastAt = ""; val created = now()
}

// A group's members are the members of its group chat.
private class Group(val id: String, val creator: String, val data: JSONObject, val chat: Chat)

private class Owned(val owner: String, val json: JSONObject)

class StubServer(val adminEmail: String = "admin@example.com") {
    var versionCode = 41
    var versionName = "0.2.39"
    var apkUrl = ""
        get() = field.ifBlank { "http://127.0.0.1${if (port > 0) ":$port" else ""}/downloads/app-latest.apk" }
    var releaseNotes: List<String> = emptyList()

    private var server: HttpServer? = null
    private var port = 0
    val baseUrl get() = "http://127.0.0.1:$port/api"

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val events = LinkedHashMap<String, Ev>()
    private val groups = LinkedHashMap<String, Group>()
    private val chats = LinkedHashMap<String, Chat>()
    private val notes = mutableListOf<Owned>()
    private val receipts = mutableListOf<Owned>()
    private val requests = mutableListOf<Owned>()
    private val reports = mutableListOf<Owned>()
    private val tickets = mutableListOf<Owned>()
    private val stored = mutableListOf<Owned>() // data requests and tile inputs
    private var seq = 0
    private fun id(prefix: String) = "$prefix${++seq}"

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The only way a receipt becomes paid: a test's own call. Raises the owner's premium tier. */
    @Synchronized
    fun markReceiptPaid(receiptId: String) {
        val r = receipts.firstOrNull { it.json.getString("") == receiptId } ?: throw IllegalArgumentException("Unknown receipt $receiptId")
        r.json.put("status", "paid").put("paid_at", now()).put("receipt_url", "http://127.0.0.1:$port/receipts/$receiptId")
        users[r.owner]?.tier = r.json.getString("tier")
    }

    private fun handle(x: HttpExchange) {
        val (code, out) = try {
            val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            synchronized(this) { 200 to route(x.requestMethod, x.requestURI.path, body, token).toString() }
        } catch (f: Fail) {
            f.code to obj("error" to f.message).toString()
        } catch (e: JSONException) {
            400 to obj("error" to "Ungültige Anfrage: ${e.message}").toString()
        } catch (e: Exception) {
            500 to obj("error" to (e.message ?: e.toString())).toString()
        }
        val bytes = out.toByteArray()
        x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, b: JSONObject, token: String): JSONObject {
        if (path != "/api" && !path.startsWith("/api/")) throw Fail(404, "Unbekannter Pfad")
        val segs = path.removePrefix("/api").split('/').filter { it.isNotEmpty() }
        var a = emptyList<String>()
        fun on(m: String, pattern: String): Boolean {
            val ps = pattern.split('/').filter { it.isNotEmpty() }
            if (m != method || ps.size != segs.size || ps.indices.any { ps[it] != "*" && ps[it] != segs[it] }) return false
            a = segs.filterIndexed { i, _ -> ps[i] == "*" }
            return true
        }
        val u by lazy { tokens[token]?.let { users[it] } ?: throw Fail(401, "Nicht angemeldet") }
        return when {
            on("POST", "auth/register") -> {
                val email = b.optString("email").trim()
                if (email.isEmpty() || b.optString("password").isEmpty()) throw Fail(400, "E-Mail und Passwort sind nötig")
                if (users.values.any { it.email.equals(email, true) }) throw Fail(409, "E-Mail ist bereits registriert")
                val n = User(id("u"), email, b.getString("password"), b.optString("display_name"), b.optString("city"),
                    b.optString("profile_type"), b.optString("preferred_language"))
                if (email.equals(adminEmail, true)) n.role = "admin"
                users[n.id] = n
                session(n)
            }
            on("POST", "auth/login") -> session(
                users.values.firstOrNull {
                    it.password != null && it.email.equals(b.optString("email").trim(), true) && it.password == b.optString("password")
                } ?: throw Fail(401, "E-Mail oder Passwort falsch"),
            )
            on("POST", "auth/social") -> {
                // Sign-in stand-in: no provider is asked; the user is found or made by provider and name.
                val p = b.optString("provider"); val name = b.optString("display_name")
                session(users.values.firstOrNull { it.provider == p && it.name == name }
                    ?: User(id("u"), "", null, name, b.optString("city"), b.optString("profile_type"), b.optString("preferred_language"), p)
                        .also { users[it.id] = it })
            }
            on("GET", "app/version") -> obj("version_code" to versionCode, "version_name" to versionName, "apk_url" to apkUrl,
                "release_notes" to JSONArray(releaseNotes))
            on("GET", "") -> obj("user" to userJson(u))
            on("PUT", "") -> {
                u.name = b.optString("display_name", u.name); u.city = b.optString("city", u.city)
                u.type = b.optString("profile_type", u.type); u.bio = b.optString("", u.bio)
                u.avatar = b.optString("avatar_url", u.avatar); u.lang = b.optString("preferred_language", u.lang)
                obj("user" to userJson(u))
            }
            on("POST", "me/avatar-requests") -> {
                val r = obj("" to id("pr"), "request_type" to "avatar", "status" to "pending", "created_at" to now())
                requests += Owned(u.id, r)
                obj("request" to r)
            }
            on("GET", "me/profile-requests") -> obj("requests" to mine(requests, u))
            on("GET", "events") -> obj("events" to arr(events.values.sortedBy { it.data.getString("starts_at") }.map { ev(it, u) }))
            on("POST", "events") -> Ev(id("e"), u.id, evData(b)).let { events[it.id] = it; obj("event" to ev(it, u)) }
            on("PUT", "events/*") -> editable(a[0], u).let { it.data = evData(b); fill(it); obj("event" to ev(it, u)) }
            on("DELETE", "events/*") -> { events.remove(editable(a[0], u).id); obj("status" to "deleted") }
            on("POST", "events/*/join") -> {
                val e = event(a[0])
                if (u.id !in e.joined && u.id !in e.wait) {
                    val full = e.joined.size >= e.max
                    if (full) e.wait += u.id else e.joined += u.id
                    notify(e.creator, u, "event_join", "Neue Anmeldung",
                        "${u.name} ${if (full) "steht auf der Warteliste für" else "nimmt teil an"} ${e.title}", "event", e.id)
                }
                obj("event" to ev(e, u))
            }
            on("POST", "events/*/leave") -> {
                val e = event(a[0])
                if (e.joined.remove(u.id) or e.wait.remove(u.id)) {
                    e.checked.remove(u.id)
                    notify(e.creator, u, "event_leave", "Abmeldung", "${u.name} hat ${e.title} verlassen", "event", e.id)
                    fill(e)
                }
                obj("event" to ev(e, u))
            }
            on("POST", "events/*/checkin") -> {
                val e = event(a[0])
                if (u.id !in e.joined) throw Fail(409, "Check-in nur für angemeldete Teilnehmer")
                if (e.checked.add(u.id)) u.trust += 5
                obj("event" to ev(e, u))
            }
            on("POST", "events/invite") -> {
                val e = event(b.optString("event_id"))
                e.invites++
                val email = b.optString("invitee_email").trim()
                users.values.firstOrNull { email.isNotEmpty() && it.email.equals(email, true) }?.let {
                    notify(it.id, u, "invitation", "Einladung", "${u.name} lädt dich zu ${e.title} ein", "event", e.id)
                }
                obj("status" to "invited")
            }
            on("GET", "me/favorites/events") -> obj("events" to arr(u.favEvents.keys.reversed().mapNotNull { events[it] }.map { ev(it, u) }))
            on("POST", "me/favorites/events/*") -> event(a[0]).let { u.favEvents.putIfAbsent(it.id, now()); obj("event" to ev(it, u)) }
            on("DELETE", "me/favorites/events/*") -> { u.favEvents.remove(a[0]); obj("status" to "removed") }
            on("GET", "members") -> obj("members" to arr(users.values.filter { it.id != u.id }.map { mem(it, u) }))
            on("GET", "me/favorites/users") -> obj("members" to arr(u.favUsers.keys.reversed().mapNotNull { users[it] }.map { mem(it, u) }))
            on("GET", "me/known-people") -> obj("members" to arr(users.values.filter { it.id != u.id && shared(u, it) > 0 }
                .sortedByDescending { shared(u, it) }.map { mem(it, u) }))
            on("POST", "me/favorites/users/*") -> member(a[0]).let { u.favUsers.putIfAbsent(it.id, now()); obj("member" to mem(it, u)) }
            on("DELETE", "me/favorites/users/*") -> { u.favUsers.remove(a[0]); obj("status" to "removed") }
            on("GET", "groups") -> obj("groups" to arr(groups.values.map { grp(it, u) }))
            on("POST", "groups") -> {
                if (b.optString("title").isBlank()) throw Fail(400, "Titel fehlt")
                val d = obj("title" to b.optString("title"), "description" to b.optString("description"), "city" to b.optString("city"),
                    "category" to b.optString("category").ifBlank { "Community" }, "visibility" to b.optString("visibility").ifBlank { "public" })
                val gid = id("g")
                val c = Chat(id("c"), "group", d.getString("title"), linkedSetOf(u.id), gid).also { chats[it.id] = it }
                val g = Group(gid, u.id, d, c).also { groups[gid] = it }
                obj("group" to grp(g, u))
            }
            on("POST", "groups/*/join") -> {
                val g = group(a[0])
                if (g.chat.members.add(u.id)) {
                    notify(g.creator, u, "group_join", "Neues Gruppenmitglied", "${u.name} ist ${g.chat.title} beigetreten", "group", g.id)
                }
                obj("group" to grp(g, u))
            }
            on("POST", "groups/*/leave") -> group(a[0]).let { it.chat.members.remove(u.id); obj("group" to grp(it, u)) }
            on("GET", "chats") -> obj("chats" to arr(chats.values.filter { u.id in it.members }
                .sortedByDescending { it.lastAt.ifEmpty { it.created } }.map { chat(it, u) }))
            on("POST", "chats/direct") -> {
                val t = member(b.optString("target_user_id"))
                if (t.id == u.id) throw Fail(400, "Kein Chat mit dir selbst")
                val c = chats.values.firstOrNull { it.type == "direct" && it.members == setOf(u.id, t.id) }
                    ?: Chat(id("c"), "direct", "", linkedSetOf(u.id, t.id)).also { chats[it.id] = it }
                obj("chat" to chat(c, u))
            }
            on("POST", "chats/group") -> {
                val ids = b.optJSONArray("member_ids") ?: JSONArray()
                val ms = linkedSetOf(u.id)
                for (i in 0 until ids.length()) ms += member(ids.optString(i)).id
                val c = Chat(id("c"), "group", b.optString("title").ifBlank { "Gruppe" }, ms).also { chats[it.id] = it }
                obj("chat" to chat(c, u))
            }
            on("GET", "chats/*/messages") -> obj("messages" to arr(chatOf(a[0], u).messages))
            on("POST", "chats/*/messages") -> {
                val c = chatOf(a[0], u)
                val text = b.optString("body").trim()
                if (text.isEmpty()) throw Fail(400, "Nachricht ist leer")
                val m = obj("" to id("m"), "chat_id" to c.id, "sender_id" to u.id, "sender_name" to u.name, "body" to text, "created_at" to now())
                c.messages += m; c.lastMessage = text; c.lastAt = m.getString("created_at")
                c.members.filter { it != u.id }.forEach { notify(it, u, "message", "Neue Nachricht", "${u.name}: $text", "chat", c.id) }
                obj("message" to m)
            }
            on("POST", "payments/prepare") -> { u.id; price(b.optString("tier")); obj("status" to "prepared") }
            on("POST", "push/register") -> {
                val t = b.optString("push_token")
                if (t.isBlank()) throw Fail(400, "Push-Token fehlt")
                u.pushTokens += t
                obj("status" to "registered")
            }
            on("POST", "notifications/test") -> obj("notification" to
                notify(u.id, null, "test", "Test-Mitteilung", "Mitteilungen kommen auf diesem Gerät an.", "", ""))
            on("GET", "notifications") -> obj("notifications" to mine(notes, u))
            on("PUT", "notifications/*/read") -> {
                val n = notes.firstOrNull { it.owner == u.id && it.json.getString("") == a[0] } ?: throw Fail(404, "Mitteilung nicht gefunden")
                if (n.json.getString("read_at").isEmpty()) n.json.put("read_at", now())
                obj("status" to "read")
            }
            on("GET", "me/notifications") -> obj("notifications" to u.notif)
            on("PUT", "me/notifications") -> obj("notifications" to merge(u.notif, b))
            on("GET", "me/privacy") -> obj("privacy" to u.privacy)
            on("PUT", "me/privacy") -> obj("privacy" to merge(u.privacy, b))
            on("POST", "me/data-requests") -> {
                val t = b.optString("type")
                if (t !in listOf("access", "export", "deletion", "rectification", "objection", "withdraw_consent")) {
                    throw Fail(400, "Unbekannte Anfrage: $t")
                }
                stored += Owned(u.id, obj("type" to t, "details" to b.optString("details"), "status" to "received", "created_at" to now()))
                if (t == "withdraw_consent") u.privacy.put("analytics_consent", false).put("marketing_consent", false)
                obj("status" to "received")
            }
            on("POST", "support/tickets") -> {
                val tid = "T-${tickets.size + 1}"
                tickets += Owned(u.id, JSONObject(b.toString()).put("", tid).put("status", "open").put("created_at", now()))
                obj("ticket_id" to tid)
            }
            on("POST", "reports") -> {
                val r = JSONObject(b.toString()).put("", id("r")).put("status", "open").put("created_at", now())
                reports += Owned(u.id, r)
                obj("report" to r)
            }
            on("POST", "tile-inputs") -> {
                stored += Owned(u.id, JSONObject(b.toString()).put("created_at", now()))
                obj("status" to "saved")
            }
            on("POST", "billing/checkout") -> {
                val tier = b.optString("tier"); val rid = id("rc")
                val r = obj("" to rid, "provider" to b.optString("provider").ifBlank { "stripe" }, "tier" to tier, "amount_cents" to price(tier),
                    "currency" to "EUR", "status" to "checkout_prepared", "checkout_url" to "http://127.0.0.1:$port/checkout/$rid",
                    "receipt_url" to "", "created_at" to now(), "paid_at" to "")
                receipts += Owned(u.id, r)
                obj("checkout" to r)
            }
            on("GET", "billing/receipts") -> obj("receipts" to mine(receipts, u))
            // Confirmation never marks a receipt paid here: the stand-in has no payment provider to ask.
            on("POST", "billing/confirm") -> obj("receipt" to (receipts.firstOrNull {
                it.owner == u.id && it.json.getString("") == b.optString("receipt_id")
            } ?: throw Fail(404, "Beleg nicht gefunden")).json)
            on("GET", "admin/stats") -> {
                if (u.role !in STAFF) throw Fail(403, "Nur für Admins und Moderatoren")
                obj("stats" to obj(
                    "users" to users.size, "verified_users" to users.values.count { it.verified }, "events" to events.size,
                    "groups" to groups.size, "active_event_participants" to events.values.sumOf { it.joined.size },
                    "waitlisted_event_participants" to events.values.sumOf { it.wait.size },
                    "checkins" to events.values.sumOf { it.checked.size },
                    "open_reports" to reports.count { it.json.optString("status") == "open" },
                    "queued_notifications" to notes.count { it.json.optString("read_at").isEmpty() },
                    "paid_receipts" to receipts.count { it.json.optString("status") == "paid" },
                ))
            }
            else -> throw Fail(404, "Unbekannter Pfad: $method $path")
        }
    }

    private fun session(user: User): JSONObject {
        val t = UUID.randomUUID().toString()
        tokens[t] = user.id
        return obj("token" to t, "user" to userJson(user))
    }

    // The client reads the id under the empty key; the bio it sends under that key is kept but not echoed.
    private fun userJson(x: User) = obj(
        "" to x.id, "email" to x.email, "display_name" to x.name, "profile_type" to x.type, "city" to x.city,
        "preferred_language" to x.lang, "avatar_url" to x.avatar, "premium_tier" to x.tier, "role" to x.role,
        "verified" to x.verified, "trust_score" to x.trust, "radius_km" to 25,
    )

    private fun mem(m: User, u: User) = obj(
        "" to m.id, "display_name" to m.name, "profile_type" to m.type, "city" to m.city, "avatar_url" to m.avatar,
        "premium_tier" to m.tier, "role" to m.role, "verified" to m.verified, "trust_score" to m.trust,
        "is_favorite" to (m.id in u.favUsers), "favorite_created_at" to u.favUsers[m.id], "shared_events" to shared(u, m),
        "checked_in_together" to events.values.any { u.id in it.checked && m.id in it.checked },
    )

    private fun inEvent(e: Ev, id: String) = id == e.creator || id in e.joined || id in e.wait
    private fun shared(u: User, m: User) = events.values.count { inEvent(it, u.id) && inEvent(it, m.id) }

    private fun evData(b: JSONObject) = JSONObject().apply {
        if (b.optString("title").isBlank()) throw Fail(400, "Titel fehlt")
        listOf("title", "description", "city", "venue", "starts_at", "category", "participant_details").forEach { put(it, b.optString(it)) }
        put("visibility", b.optString("visibility").ifBlank { "public" })
        put("gender_restriction", b.optString("gender_restriction").ifBlank { "all" })
        put("max_participants", b.optInt("max_participants", 8).coerceAtLeast(1))
        put("age_recommendation", b.optInt("age_recommendation")); put("age_delta", b.optInt("age_delta"))
        listOf("latitude", "longitude").forEach { if (b.has(it)) put(it, b.getDouble(it)) }
    }

    private fun ev(e: Ev, u: User) = JSONObject(e.data.toString()).put("", e.id).put("creator_id", e.creator)
        .put("participants", e.joined.size).put("waitlist_count", e.wait.size)
        .put("user_status", if (u.id in e.joined) "joined" else if (u.id in e.wait) "waitlisted" else "")
        .put("checked_in", u.id in e.checked).put("invite_code", e.code).put("invite_count", e.invites)
        .put("is_favorite", e.id in u.favEvents).put("favorite_created_at", u.favEvents[e.id] ?: "")
        .put("is_official", users[e.creator]?.role == "admin")

    // Free seats go to the waitlist in order.
    private fun fill(e: Ev) {
        while (e.wait.isNotEmpty() && e.joined.size < e.max) {
            val next = e.wait.removeAt(0)
            e.joined += next
            notify(next, null, "event_waitlist", "Platz frei", "Du bist bei ${e.title} nachgerückt", "event", e.id)
        }
    }

    private fun grp(g: Group, u: User): JSONObject {
        val isMember = u.id in g.chat.members
        return JSONObject(g.data.toString()).put("", g.id).put("creator_id", g.creator).put("chat_id", g.chat.id)
            .put("member_count", g.chat.members.size).put("user_status", if (isMember) "member" else "")
            .put("user_role", if (!isMember) "" else if (g.creator == u.id) "owner" else "member")
    }

    private fun chat(c: Chat, u: User) = obj(
        "" to c.id, "type" to c.type,
        "title" to if (c.type == "direct") c.members.firstOrNull { it != u.id }?.let { users[it]?.name } ?: "Chat" else c.title,
        "event_id" to "", "group_id" to c.groupId, "last_message" to c.lastMessage, "last_at" to c.lastAt,
        "member_count" to c.members.size, "members" to arr(c.members.mapNotNull { users[it] }.map { mem(it, u) }),
    )

    private fun notify(to: String, actor: User?, type: String, title: String, body: String, entityType: String, entityId: String): JSONObject? {
        if (to == actor?.id || to !in users) return null
        val n = obj("" to id("n"), "type" to type, "title" to title, "body" to body, "entity_type" to entityType, "entity_id" to entityId,
            "actor_user_id" to actor?.id, "actor_name" to actor?.name, "actor_avatar_url" to actor?.avatar, "created_at" to now(), "read_at" to "")
        notes += Owned(to, n)
        return n
    }

    private fun merge(s: JSONObject, b: JSONObject): JSONObject {
        s.keys().asSequence().toList().forEach { k -> if (b.has(k)) s.put(k, if (s.get(k) is Boolean) b.getBoolean(k) else b.getString(k)) }
        return s
    }

    private fun mine(list: List<Owned>, u: User) = arr(list.filter { it.owner == u.id }.reversed().map { it.json })
    private fun price(tier: String) = when (tier) { "premium" -> 499; "plus" -> 999; else -> throw Fail(400, "Unbekannter Tarif: $tier") }
    private fun event(id: String) = events[id] ?: throw Fail(404, "Event nicht gefunden")
    private fun member(id: String) = users[id] ?: throw Fail(404, "Mitglied nicht gefunden")
    private fun group(id: String) = groups[id] ?: throw Fail(404, "Gruppe nicht gefunden")
    private fun chatOf(id: String, u: User) = (chats[id] ?: throw Fail(404, "Chat nicht gefunden"))
        .also { if (u.id !in it.members) throw Fail(403, "Kein Mitglied dieses Chats") }
    private fun editable(id: String, u: User) = event(id)
        .also { if (it.creator != u.id && u.role !in STAFF) throw Fail(403, "Nur Ersteller, Admins oder Moderatoren") }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(1) ?: "admin@example.com").start(args.getOrNull(0)?.toInt() ?: 8787)
    println(server.baseUrl)
    Thread.currentThread().join()
}
