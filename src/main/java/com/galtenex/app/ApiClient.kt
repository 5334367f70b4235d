/*
 * Wraps the app's JSON-over-HTTP backend in suspend functions. Each public method builds a
 * JSONObject body, passes it to one of the private get, post, put or delete helpers, and turns a
 * named field of the reply into a model object through a private parse function. The helpers
 * switch to Dispatchers.IO and build an OkHttp request from baseUrl plus a path, adding a bearer
 * header from the constructor token when the call needs auth. They then hand the request to
 * execute, which reads the body and throws on any non-2xx status. Parsers use getString for the
 * fields they require, so a reply missing one throws, and use opt* with defaults for everything
 * else.
 */
package com.galtenex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base URL and token are fixed for the life of an instance. Every path used here either begins
 * with a slash or is empty, and it is joined to baseUrl by plain string concatenation. The token
 * defaults to empty, and while it is blank no Authorization header is ever attached, even to calls
 * that need auth.
 */
class ApiClient(
    private val baseUrl: String,
    private val token: String = "",
) {
    /**
     * There is one OkHttp client per ApiClient instance, so every request made through this
     * instance shares its connection pool.
     */
    private val http = OkHttpClient()

    /**
     * The caller has no token yet, so this call passes needsAuth = false. The reply must hold both
     * a token string and a user object, or getString/getJSONObject throws. The returned token is
     * not kept in this instance; because token is a val, authenticated calls need an ApiClient
     * constructed with it.
     */
    suspend fun register(
        email: String,
        password: String,
        displayName: String,
        city: String,
        profileType: String,
        preferredLanguage: String,
    ): Pair<String, UserProfile> {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("display_name", displayName)
            .put("city", city)
            .put("profile_type", profileType)
            .put("preferred_language", sanitizeLanguage(preferredLanguage))
        val json = post("/auth/register", body, needsAuth = false)
        return json.getString("token") to parseUser(json.getJSONObject("user"))
    }

    /**
     * The reply has the same shape as in register, a token plus a user object, and both are read
     * with throwing getters.
     */
    suspend fun login(email: String, password: String): Pair<String, UserProfile> {
        val body = JSONObject().put("email", email).put("password", password)
        val json = post("/auth/login", body, needsAuth = false)
        return json.getString("token") to parseUser(json.getJSONObject("user"))
    }

    /**
     * Blank inputs are replaced with fixed values before sending. A blank displayName becomes
     * "Google Member" only when provider is exactly "google" and "Apple Member" for any other
     * provider, so provider "Google" with a blank name is sent as "Apple Member". Whitespace-only
     * strings count as blank.
     */
    suspend fun socialLogin(
        provider: String,
        displayName: String,
        city: String,
        profileType: String,
        preferredLanguage: String,
    ): Pair<String, UserProfile> {
        val body = JSONObject()
            .put("provider", provider)
            .put("display_name", displayName.ifBlank { if (provider == "google") "Google Member" else "Apple Member" })
            .put("city", city.ifBlank { "Limassol" })
            .put("profile_type", profileType.ifBlank { "expat" })
            .put("preferred_language", sanitizeLanguage(preferredLanguage))
        val json = post("/auth/social", body, needsAuth = false)
        return json.getString("token") to parseUser(json.getJSONObject("user"))
    }

    /**
     * This is an authenticated read of the current user, and its user object goes through the same
     * parseUser as the auth replies.
     */
    suspend fun me(): UserProfile {
        val json = get("")
        return parseUser(json.getJSONObject("user"))
    }

    /**
     * This costs two requests. It first loads the profile with me(), then writes it back with only
     * preferred_language replaced. The other profile fields are therefore sent with the values
     * that first read returned. If me() throws, no write is attempted.
     */
    suspend fun updateLanguage(language: String): UserProfile {
        val current = me()
        val json = put(
            "",
            JSONObject()
                .put("display_name", current.displayName)
                .put("city", current.city)
                .put("profile_type", current.profileType)
                .put("", current.bio)
                .put("avatar_url", current.avatarUrl)
                .put("preferred_language", sanitizeLanguage(language)),
        )
        return parseUser(json.getJSONObject("user"))
    }

    /**
     * Every field is sent as given, with no merge against the stored profile. A caller changing a
     * single field must pass the others with their current values; updateLanguage does this for
     * the language by reading the profile first.
     */
    suspend fun updateProfile(
        displayName: String,
        city: String,
        profileType: String,
        bio: String,
        avatarUrl: String,
        preferredLanguage: String,
    ): UserProfile {
        val json = put(
            "",
            JSONObject()
                .put("display_name", displayName)
                .put("city", city)
                .put("profile_type", profileType)
                .put("", bio)
                .put("avatar_url", avatarUrl)
                .put("preferred_language", sanitizeLanguage(preferredLanguage)),
        )
        return parseUser(json.getJSONObject("user"))
    }

    /**
     * The image travels inline as base64 inside the JSON body. The reply describes a change
     * request, parsed with status defaulting to pending, not an updated profile.
     */
    suspend fun requestAvatarUpload(
        imageBase64: String,
        mimeType: String,
        filename: String,
    ): ProfileChangeRequest {
        val json = post(
            "/me/avatar-requests",
            JSONObject()
                .put("image_base64", imageBase64)
                .put("mime_type", mimeType)
                .put("filename", filename),
        )
        return parseProfileChangeRequest(json.getJSONObject("request"))
    }

    /**
     * The requests array is mapped index by index, keeping server order. A reply without the array
     * throws, and an empty array gives an empty list. The other list calls below follow the same
     * pattern with their own array names.
     */
    suspend fun profileRequests(): List<ProfileChangeRequest> {
        val json = get("/me/profile-requests")
        val requests = json.getJSONArray("requests")
        return (0 until requests.length()).map { index ->
            parseProfileChangeRequest(requests.getJSONObject(index))
        }
    }

    suspend fun events(): List<CyprusEvent> {
        val json = get("/events")
        val events = json.getJSONArray("events")
        return (0 until events.length()).map { index -> parseEvent(events.getJSONObject(index)) }
    }

    /**
     * Same event parsing as events(), but read from the caller's favorites endpoint.
     */
    suspend fun favoriteEvents(): List<CyprusEvent> {
        val json = get("/me/favorites/events")
        val events = json.getJSONArray("events")
        return (0 until events.length()).map { index -> parseEvent(events.getJSONObject(index)) }
    }

    /**
     * The body is an empty JSON object, and the event id goes into the path exactly as given,
     * without URL encoding. The reply carries the event as the server now reports it.
     */
    suspend fun favoriteEvent(eventId: String): CyprusEvent {
        val json = post("/me/favorites/events/$eventId", JSONObject())
        return parseEvent(json.getJSONObject("event"))
    }

    /**
     * Only the server's status string is returned, not an event, and a reply without status
     * throws.
     */
    suspend fun unfavoriteEvent(eventId: String): String {
        val json = delete("/me/favorites/events/$eventId")
        return json.getString("status")
    }

    /**
     * Reads a "members" array of MemberProfile entries. favoriteMembers and knownPeople read an
     * array under the same name, so all three share parseMember.
     */
    suspend fun members(): List<MemberProfile> {
        val json = get("/members")
        val members = json.getJSONArray("members")
        return (0 until members.length()).map { index -> parseMember(members.getJSONObject(index)) }
    }

    suspend fun favoriteMembers(): List<MemberProfile> {
        val json = get("/me/favorites/users")
        val members = json.getJSONArray("members")
        return (0 until members.length()).map { index -> parseMember(members.getJSONObject(index)) }
    }

    suspend fun knownPeople(): List<MemberProfile> {
        val json = get("/me/known-people")
        val members = json.getJSONArray("members")
        return (0 until members.length()).map { index -> parseMember(members.getJSONObject(index)) }
    }

    /**
     * The user id is interpolated into the path unencoded. The reply's member object is parsed
     * with parseMember, so a missing required field throws.
     */
    suspend fun favoriteUser(userId: String): MemberProfile {
        val json = post("/me/favorites/users/$userId", JSONObject())
        return parseMember(json.getJSONObject("member"))
    }

    suspend fun unfavoriteUser(userId: String): String {
        val json = delete("/me/favorites/users/$userId")
        return json.getString("status")
    }

    /**
     * Each chat's embedded members array is parsed as well; see parseChat for how memberCount is
     * filled.
     */
    suspend fun chats(): List<ChatSummary> {
        val json = get("/chats")
        val chats = json.getJSONArray("chats")
        return (0 until chats.length()).map { index -> parseChat(chats.getJSONObject(index)) }
    }

    /**
     * All scalar fields are always sent. latitude and longitude are each added only when non-null,
     * so passing one without the other sends a single coordinate, and passing neither sends no
     * location keys at all.
     */
    suspend fun createEvent(
        title: String,
        description: String,
        city: String,
        venue: String,
        startsAt: String,
        category: String,
        latitude: Double?,
        longitude: Double?,
        maxParticipants: Int,
        visibility: String,
        participantDetails: String,
        genderRestriction: String,
        ageRecommendation: Int,
        ageDelta: Int,
    ): CyprusEvent {
        val request = JSONObject()
            .put("title", title)
            .put("description", description)
            .put("city", city)
            .put("venue", venue)
            .put("starts_at", startsAt)
            .put("category", category)
            .put("max_participants", maxParticipants)
            .put("visibility", visibility)
            .put("participant_details", participantDetails)
            .put("gender_restriction", genderRestriction)
            .put("age_recommendation", ageRecommendation)
            .put("age_delta", ageDelta)
        if (latitude != null) request.put("latitude", latitude)
        if (longitude != null) request.put("longitude", longitude)
        val response = post("/events", request)
        return parseEvent(response.getJSONObject("event"))
    }

    /**
     * Builds the same body as createEvent but sends it with PUT to the event's own path. The
     * parameter order differs from createEvent, with latitude and longitude last, so positional
     * calls copied from createEvent would misplace arguments.
     */
    suspend fun updateEvent(
        eventId: String,
        title: String,
        description: String,
        city: String,
        venue: String,
        startsAt: String,
        category: String,
        maxParticipants: Int,
        visibility: String,
        participantDetails: String,
        genderRestriction: String,
        ageRecommendation: Int,
        ageDelta: Int,
        latitude: Double?,
        longitude: Double?,
    ): CyprusEvent {
        val request = JSONObject()
            .put("title", title)
            .put("description", description)
            .put("city", city)
            .put("venue", venue)
            .put("starts_at", startsAt)
            .put("category", category)
            .put("max_participants", maxParticipants)
            .put("visibility", visibility)
            .put("participant_details", participantDetails)
            .put("gender_restriction", genderRestriction)
            .put("age_recommendation", ageRecommendation)
            .put("age_delta", ageDelta)
        if (latitude != null) request.put("latitude", latitude)
        if (longitude != null) request.put("longitude", longitude)
        val response = put("/events/$eventId", request)
        return parseEvent(response.getJSONObject("event"))
    }

    /**
     * Returns the server's status string; the deleted event is not parsed.
     */
    suspend fun deleteEvent(eventId: String): String {
        val json = delete("/events/$eventId")
        return json.getString("status")
    }

    /**
     * Join, leave and check-in each post an empty object and return the event as the server
     * reports it afterwards. Counts such as participants and waitlistCount, and userStatus,
     * therefore come from the reply rather than being computed locally.
     */
    suspend fun joinEvent(eventId: String): CyprusEvent {
        val json = post("/events/$eventId/join", JSONObject())
        return parseEvent(json.getJSONObject("event"))
    }

    suspend fun leaveEvent(eventId: String): CyprusEvent {
        val json = post("/events/$eventId/leave", JSONObject())
        return parseEvent(json.getJSONObject("event"))
    }

    suspend fun checkInEvent(eventId: String): CyprusEvent {
        val json = post("/events/$eventId/checkin", JSONObject())
        return parseEvent(json.getJSONObject("event"))
    }

    /**
     * Unlike the other event actions, this one puts the event id in the body rather than the path,
     * and only a status string comes back.
     */
    suspend fun inviteToEvent(
        eventId: String,
        inviteeName: String,
        inviteeEmail: String,
    ): String {
        val json = post(
            "/events/invite",
            JSONObject()
                .put("event_id", eventId)
                .put("invitee_name", inviteeName)
                .put("invitee_email", inviteeEmail),
        )
        return json.getString("status")
    }

    /**
     * Each group is parsed with parseGroup, where category defaults to Community when the server
     * omits it.
     */
    suspend fun groups(): List<CommunityGroup> {
        val json = get("/groups")
        val groups = json.getJSONArray("groups")
        return (0 until groups.length()).map { index -> parseGroup(groups.getJSONObject(index)) }
    }

    /**
     * All five fields are sent as given, and the created group is read from the reply's group
     * object.
     */
    suspend fun createGroup(
        title: String,
        description: String,
        city: String,
        category: String,
        visibility: String,
    ): CommunityGroup {
        val json = post(
            "/groups",
            JSONObject()
                .put("title", title)
                .put("description", description)
                .put("city", city)
                .put("category", category)
                .put("visibility", visibility),
        )
        return parseGroup(json.getJSONObject("group"))
    }

    /**
     * Posts an empty object, then returns the group as the server reports it, including
     * memberCount and userStatus.
     */
    suspend fun joinGroup(groupId: String): CommunityGroup {
        val json = post("/groups/$groupId/join", JSONObject())
        return parseGroup(json.getJSONObject("group"))
    }

    suspend fun leaveGroup(groupId: String): CommunityGroup {
        val json = post("/groups/$groupId/leave", JSONObject())
        return parseGroup(json.getJSONObject("group"))
    }

    /**
     * Only the target user id is sent. The reply's chat object goes through parseChat, members
     * included.
     */
    suspend fun createDirectChat(targetUserId: String): ChatSummary {
        val json = post("/chats/direct", JSONObject().put("target_user_id", targetUserId))
        return parseChat(json.getJSONObject("chat"))
    }

    /**
     * Copies memberIds into a JSONArray in list order. Duplicates are passed on unchanged, and an
     * empty list sends an empty array rather than omitting the key.
     */
    suspend fun createGroupChat(title: String, memberIds: List<String>): ChatSummary {
        val ids = JSONArray()
        memberIds.forEach { ids.put(it) }
        val json = post("/chats/group", JSONObject().put("title", title).put("member_ids", ids))
        return parseChat(json.getJSONObject("chat"))
    }

    /**
     * Messages are returned in the order the server lists them; no sorting happens here.
     */
    suspend fun messages(chatId: String): List<ChatMessage> {
        val json = get("/chats/$chatId/messages")
        val messages = json.getJSONArray("messages")
        return (0 until messages.length()).map { index -> parseMessage(messages.getJSONObject(index)) }
    }

    /**
     * The returned message is parsed from the reply. parseMessage reads chat_id, sender_id, body
     * and created_at with throwing getters, so a reply lacking any of them fails even though the
     * send itself succeeded.
     */
    suspend fun sendMessage(chatId: String, body: String): ChatMessage {
        val json = post("/chats/$chatId/messages", JSONObject().put("body", body))
        return parseMessage(json.getJSONObject("message"))
    }

    /**
     * The provider is fixed to google_play here, whereas createBillingCheckout takes it as a
     * parameter. Only the status string is returned.
     */
    suspend fun preparePayment(tier: String): String {
        val json = post("/payments/prepare", JSONObject().put("provider", "google_play").put("tier", tier))
        return json.getString("status")
    }

    /**
     * The platform is always sent as android together with the given push token, and only the
     * status string is read back.
     */
    suspend fun preparePush(pushToken: String): String {
        val json = post(
            "/push/register",
            JSONObject()
            .put("platform", "android")
            .put("provider", "")
            .put("push_token", pushToken),
        )
        return json.getString("status")
    }

    /**
     * Posts an empty body and parses the notification object the server returns.
     */
    suspend fun createTestNotification(): NotificationItem {
        val json = post("/notifications/test", JSONObject())
        return parseNotificationItem(json.getJSONObject("notification"))
    }

    suspend fun notifications(): List<NotificationItem> {
        val json = get("/notifications")
        val items = json.getJSONArray("notifications")
        return (0 until items.length()).map { index -> parseNotificationItem(items.getJSONObject(index)) }
    }

    /**
     * Uses PUT with an empty JSON body on the notification's read path, and returns the status
     * string.
     */
    suspend fun markNotificationRead(notificationId: String): String {
        val json = put("/notifications/$notificationId/read", JSONObject())
        return json.getString("status")
    }

    suspend fun notificationSettings(): NotificationSettings {
        val json = get("/me/notifications")
        return parseNotificationSettings(json.getJSONObject("notifications"))
    }

    /**
     * All ten flags are sent at once, so the whole settings object is replaced rather than
     * patched. The reply is parsed back, so the caller receives the settings the server returned
     * rather than the ones it sent.
     */
    suspend fun saveNotificationSettings(settings: NotificationSettings): NotificationSettings {
        val json = put(
            "/me/notifications",
            JSONObject()
                .put("push_enabled", settings.pushEnabled)
                .put("email_enabled", settings.emailEnabled)
                .put("event_reminders", settings.eventReminders)
                .put("event_updates", settings.eventUpdates)
                .put("invitations", settings.invitations)
                .put("direct_messages", settings.directMessages)
                .put("group_messages", settings.groupMessages)
                .put("weekly_digest", settings.weeklyDigest)
                .put("product_updates", settings.productUpdates)
                .put("marketing", settings.marketing),
        )
        return parseNotificationSettings(json.getJSONObject("notifications"))
    }

    suspend fun privacySettings(): PrivacySettings {
        val json = get("/me/privacy")
        return parsePrivacySettings(json.getJSONObject("privacy"))
    }

    /**
     * Writes all seven privacy fields together. Like the notification settings, the result comes
     * from the reply, with parsePrivacySettings' defaults filling any missing keys.
     */
    suspend fun savePrivacySettings(settings: PrivacySettings): PrivacySettings {
        val json = put(
            "/me/privacy",
            JSONObject()
                .put("privacy_policy_accepted", settings.privacyPolicyAccepted)
                .put("terms_accepted", settings.termsAccepted)
                .put("analytics_consent", settings.analyticsConsent)
                .put("marketing_consent", settings.marketingConsent)
                .put("profile_visibility", settings.profileVisibility)
                .put("location_visibility", settings.locationVisibility)
                .put("allow_member_search", settings.allowMemberSearch),
        )
        return parsePrivacySettings(json.getJSONObject("privacy"))
    }

    /**
     * type and details are sent as given, and only the status string is returned.
     */
    suspend fun createDataRequest(type: String, details: String): String {
        val json = post("/me/data-requests", JSONObject().put("type", type).put("details", details))
        return json.getString("status")
    }

    /**
     * Priority is always sent as normal. The result is the created ticket_id rather than a status,
     * and it throws if the reply lacks that field.
     */
    suspend fun createSupportTicket(category: String, subject: String, body: String): String {
        val json = post(
            "/support/tickets",
            JSONObject()
                .put("category", category)
                .put("subject", subject)
                .put("body", body)
                .put("priority", "normal"),
        )
        return json.getString("ticket_id")
    }

    /**
     * Unlike preparePayment, the provider is chosen by the caller. The receipt is read from the
     * reply's checkout object.
     */
    suspend fun createBillingCheckout(provider: String, tier: String): BillingReceipt {
        val json = post("/billing/checkout", JSONObject().put("provider", provider).put("tier", tier))
        return parseBillingReceipt(json.getJSONObject("checkout"))
    }

    suspend fun billingReceipts(): List<BillingReceipt> {
        val json = get("/billing/receipts")
        val receipts = json.getJSONArray("receipts")
        return (0 until receipts.length()).map { index -> parseBillingReceipt(receipts.getJSONObject(index)) }
    }

    /**
     * The confirmed receipt is read from a receipt object, whereas checkout uses a checkout
     * object.
     */
    suspend fun confirmBilling(receiptId: String): BillingReceipt {
        val json = post("/billing/confirm", JSONObject().put("receipt_id", receiptId))
        return parseBillingReceipt(json.getJSONObject("receipt"))
    }

    /**
     * The tile's title and type come from detail, and event_id is added only when detail.event is
     * non-null.
     */
    suspend fun saveTileInput(detail: TileDetail, note: String, city: String, date: String, contactWish: String): String {
        val body = JSONObject()
            .put("tile_title", detail.title)
            .put("tile_type", detail.type)
            .put("note", note)
            .put("city", city)
            .put("date", date)
            .put("contact_wish", contactWish)
        detail.event?.let { body.put("event_id", it.id) }
        val json = post("/tile-inputs", body)
        return json.getString("status")
    }

    /**
     * Each target id is added only when it is non-null and non-blank, so either, both or neither
     * may be sent. The result is read from the nested report object rather than the top level.
     */
    suspend fun createReport(
        reportedEventId: String?,
        reportedUserId: String?,
        reason: String,
        details: String,
    ): String {
        val body = JSONObject()
            .put("reason", reason)
            .put("details", details)
        if (!reportedEventId.isNullOrBlank()) body.put("reported_event_id", reportedEventId)
        if (!reportedUserId.isNullOrBlank()) body.put("reported_user_id", reportedUserId)
        val json = post("/reports", body)
        return json.getJSONObject("report").getString("status")
    }

    /**
     * All counters in the reply fall back to 0, so a partial stats object still parses.
     */
    suspend fun adminStats(): AdminStats {
        val json = get("/admin/stats")
        return parseAdminStats(json.getJSONObject("stats"))
    }

    /**
     * Sent without auth. Every field has a fallback: a missing version_code or version_name takes
     * the installed build's value from BuildConfig, so a reply without them matches the running
     * version. minimum_supported_code defaults to 1 and required to false.
     */
    suspend fun latestVersion(): AppVersion {
        val json = get("/app/version", needsAuth = false)
        // A missing release_notes array becomes empty, and blank entries are dropped. For example,
        // ["Fixes", ""] yields just "Fixes".
        val notes = json.optJSONArray("release_notes") ?: JSONArray()
        return AppVersion(
            versionCode = json.optInt("version_code", BuildConfig.VERSION_CODE),
            versionName = json.optString("version_name", BuildConfig.VERSION_NAME),
            minimumSupportedCode = json.optInt("minimum_supported_code", 1),
            required = json.optBoolean("required", false),
            apkUrl = json.optString("apk_url", "https://app.example/downloads/android/app-latest.apk"),
            releaseNotes = (0 until notes.length()).map { notes.optString(it) }.filter { it.isNotBlank() },
        )
    }

    /**
     * Each helper runs on Dispatchers.IO because execute blocks on OkHttp's synchronous call,
     * which keeps that blocking off the calling coroutine's dispatcher.
     */
    private suspend fun get(path: String, needsAuth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        val request = requestBuilder(path, needsAuth)
            .get()
            .build()
        execute(request)
    }

    /**
     * Serialises the JSONObject to text and sends it as application/json with a UTF-8 charset.
     */
    private suspend fun post(path: String, body: JSONObject, needsAuth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        val request = requestBuilder(path, needsAuth)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        execute(request)
    }

    /**
     * Same body encoding as post, sent with PUT. Callers with nothing to send pass an empty
     * JSONObject.
     */
    private suspend fun put(path: String, body: JSONObject, needsAuth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        val request = requestBuilder(path, needsAuth)
            .put(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        execute(request)
    }

    /**
     * Builds the URL and the optional bearer header the same way requestBuilder does, but inline.
     * The DELETE carries no body.
     */
    private suspend fun delete(path: String, needsAuth: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}$path")
            .delete()
            .also { builder ->
                if (needsAuth && token.isNotBlank()) builder.header("Authorization", "Bearer $token")
            }
            .build()
        execute(request)
    }

    /**
     * The Authorization header is added only when needsAuth is true and the token is not blank.
     * With a blank token, calls that need auth are still sent, just without the header, and any
     * rejection surfaces through execute.
     */
    private fun requestBuilder(path: String, needsAuth: Boolean = true): Request.Builder {
        return Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}$path")
            .also { builder ->
                if (needsAuth && token.isNotBlank()) builder.header("Authorization", "Bearer $token")
            }
    }

    // An empty body is treated as an empty JSON object; failed responses throw with the server's "error" text,
    // or with the HTTP status when their body is no JSON object.
    private fun execute(request: Request): JSONObject {
        // use closes the response, and with it the body stream, on every path, including the
        // throws below.
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // For example, a 500 reply carrying an HTML page fails to parse, becomes an empty
            // object, and the throw below reports "HTTP 500". A 200 reply with the same page
            // rethrows the parse error instead.
            val json = if (body.isBlank()) JSONObject() else runCatching { JSONObject(body) }.getOrElse { if (response.isSuccessful) throw it else JSONObject() }
            if (!response.isSuccessful) {
                // isSuccessful covers 200 to 299. For any other code, a body like {"error":"X"}
                // produces the message X, and every public method passes the exception on to its
                // caller.
                throw IllegalStateException(json.optString("error", "HTTP ${response.code}"))
            }
            // A successful reply with an empty body returns an empty object, so a caller then
            // reading a required field from it throws.
            return json
        }
    }

    /**
     * Required strings such as email, display_name, profile_type and city throw when absent.
     * Optional ones fall back: premium_tier to free, role to member, trust_score to 0 and
     * radius_km to 25. preferred_language goes through the same sanitizeLanguage that outgoing
     * values use.
     */
    private fun parseUser(json: JSONObject) = UserProfile(
        id = json.getString(""),
        email = json.getString("email"),
        displayName = json.getString("display_name"),
        profileType = json.getString("profile_type"),
        city = json.getString("city"),
        preferredLanguage = sanitizeLanguage(json.optString("preferred_language", "")),
        bio = json.optString("", ""),
        avatarUrl = json.optString("avatar_url", ""),
        premiumTier = json.optString("premium_tier", "free"),
        role = json.optString("role", "member"),
        verified = json.optBoolean("verified", false),
        trustScore = json.optInt("trust_score", 0),
        radiusKm = json.optInt("radius_km", 25),
    )

    /**
     * Reads a subset of the user fields plus relationship data. is_favorite and
     * checked_in_together default to false and shared_events to 0, so endpoints that omit them
     * still parse.
     */
    private fun parseMember(json: JSONObject) = MemberProfile(
        id = json.getString(""),
        displayName = json.getString("display_name"),
        profileType = json.getString("profile_type"),
        city = json.getString("city"),
        avatarUrl = json.optString("avatar_url", ""),
        premiumTier = json.optString("premium_tier", "free"),
        role = json.optString("role", "member"),
        verified = json.optBoolean("verified", false),
        trustScore = json.optInt("trust_score", 0),
        isFavorite = json.optBoolean("is_favorite", false),
        favoriteCreatedAt = json.optString("favorite_created_at", ""),
        sharedEvents = json.optInt("shared_events", 0),
        checkedInTogether = json.optBoolean("checked_in_together", false),
    )

    /**
     * captain is an optional nested object; when it is absent, captainName and captainBadge are
     * both empty strings. Of the other fields, maxParticipants defaults to 8, visibility to public
     * and genderRestriction to all, while title, description, city, venue, starts_at and category
     * are required.
     */
    private fun parseEvent(json: JSONObject): CyprusEvent {
        val captain = json.optJSONObject("captain")
        return CyprusEvent(
            id = json.getString(""),
            title = json.getString("title"),
            description = json.getString("description"),
            city = json.getString("city"),
            venue = json.getString("venue"),
            startsAt = json.getString("starts_at"),
            maxParticipants = json.optInt("max_participants", 8),
            category = json.getString("category"),
            visibility = json.optString("visibility", "public"),
            participantDetails = json.optString("participant_details", ""),
            genderRestriction = json.optString("gender_restriction", "all"),
            ageRecommendation = json.optInt("age_recommendation", 0),
            ageDelta = json.optInt("age_delta", 0),
            participants = json.optInt("participants", 0),
            waitlistCount = json.optInt("waitlist_count", 0),
            userStatus = json.optString("user_status", ""),
            checkedIn = json.optBoolean("checked_in", false),
            inviteCode = json.optString("invite_code", ""),
            inviteCount = json.optInt("invite_count", 0),
            creatorId = json.optString("creator_id", ""),
            latitude = json.optNullableDouble("latitude"),
            longitude = json.optNullableDouble("longitude"),
            isFavorite = json.optBoolean("is_favorite", false),
            favoriteCreatedAt = json.optString("favorite_created_at", ""),
            chatId = json.optString("chat_id", ""),
            isOfficial = json.optBoolean("is_official", false),
            attendanceConfirmed = json.optBoolean("attendance_confirmed", false),
            captainName = captain?.optString("display_name", "") ?: "",
            captainBadge = captain?.optString("badge_label", "") ?: "",
        )
    }

    /**
     * title, description and city are required. category defaults to Community and visibility to
     * public, and the membership fields default to 0 or empty.
     */
    private fun parseGroup(json: JSONObject) = CommunityGroup(
        id = json.getString(""),
        title = json.getString("title"),
        description = json.getString("description"),
        city = json.getString("city"),
        category = json.optString("category", "Community"),
        visibility = json.optString("visibility", "public"),
        creatorId = json.optString("creator_id", ""),
        chatId = json.optString("chat_id", ""),
        memberCount = json.optInt("member_count", 0),
        userStatus = json.optString("user_status", ""),
        userRole = json.optString("user_role", ""),
    )

    /**
     * Every field but one is read with a fallback. type defaults to update and title to a fixed
     * placeholder, and readAt stays empty when read_at is missing.
     */
    private fun parseNotificationItem(json: JSONObject) = NotificationItem(
        id = json.getString(""),
        type = json.optString("type", "update"),
        title = json.optString("title", "Mitteilung"),
        body = json.optString("body", ""),
        entityType = json.optString("entity_type", ""),
        entityId = json.optString("entity_id", ""),
        actorUserId = json.optString("actor_user_id", ""),
        actorName = json.optString("actor_name", ""),
        actorAvatarUrl = json.optString("actor_avatar_url", ""),
        createdAt = json.optString("created_at", ""),
        readAt = json.optString("read_at", ""),
    )

    /**
     * A missing key defaults to on for the first seven flags and to off for weekly_digest,
     * product_updates and marketing. An empty object therefore yields push, email, reminders,
     * updates, invitations and both message types enabled.
     */
    private fun parseNotificationSettings(json: JSONObject) = NotificationSettings(
        pushEnabled = json.optBoolean("push_enabled", true),
        emailEnabled = json.optBoolean("email_enabled", true),
        eventReminders = json.optBoolean("event_reminders", true),
        eventUpdates = json.optBoolean("event_updates", true),
        invitations = json.optBoolean("invitations", true),
        directMessages = json.optBoolean("direct_messages", true),
        groupMessages = json.optBoolean("group_messages", true),
        weeklyDigest = json.optBoolean("weekly_digest", false),
        productUpdates = json.optBoolean("product_updates", false),
        marketing = json.optBoolean("marketing", false),
    )

    /**
     * Both acceptances and both consents default to false, while allow_member_search defaults to
     * true. profile_visibility defaults to members and location_visibility to city.
     */
    private fun parsePrivacySettings(json: JSONObject) = PrivacySettings(
        privacyPolicyAccepted = json.optBoolean("privacy_policy_accepted", false),
        termsAccepted = json.optBoolean("terms_accepted", false),
        analyticsConsent = json.optBoolean("analytics_consent", false),
        marketingConsent = json.optBoolean("marketing_consent", false),
        profileVisibility = json.optString("profile_visibility", "members"),
        locationVisibility = json.optString("location_visibility", "city"),
        allowMemberSearch = json.optBoolean("allow_member_search", true),
    )

    /**
     * Apart from the first field, everything falls back. status defaults to checkout_prepared,
     * provider to stripe, tier to premium and amount_cents to 0, while currency and the URLs stay
     * empty.
     */
    private fun parseBillingReceipt(json: JSONObject) = BillingReceipt(
        id = json.getString(""),
        provider = json.optString("provider", "stripe"),
        tier = json.optString("tier", "premium"),
        amountCents = json.optInt("amount_cents", 0),
        currency = json.optString("currency", ""),
        status = json.optString("status", "checkout_prepared"),
        checkoutUrl = json.optString("checkout_url", ""),
        receiptUrl = json.optString("receipt_url", ""),
        createdAt = json.optString("created_at", ""),
        paidAt = json.optString("paid_at", ""),
    )

    /**
     * requestType defaults to avatar and status to pending, and reviewedAt stays empty until the
     * server supplies it.
     */
    private fun parseProfileChangeRequest(json: JSONObject) = ProfileChangeRequest(
        id = json.getString(""),
        requestType = json.optString("request_type", "avatar"),
        status = json.optString("status", "pending"),
        publicUrl = json.optString("public_url", ""),
        createdAt = json.optString("created_at", ""),
        reviewedAt = json.optString("reviewed_at", ""),
    )

    /**
     * memberCount prefers member_count and otherwise counts the embedded members: no member_count
     * with three members gives 3, and no members array gives 0. Each member goes through
     * parseMember, so one member missing a required field fails the whole chat.
     */
    private fun parseChat(json: JSONObject): ChatSummary {
        val members = json.optJSONArray("members") ?: JSONArray()
        return ChatSummary(
            id = json.getString(""),
            type = json.optString("type", "direct"),
            title = json.optString("title", "Chat"),
            eventId = json.optString("event_id", ""),
            groupId = json.optString("group_id", ""),
            lastMessage = json.optString("last_message", ""),
            lastAt = json.optString("last_at", ""),
            memberCount = json.optInt("member_count", members.length()),
            members = (0 until members.length()).map { index ->
                parseMember(members.getJSONObject(index))
            },
        )
    }

    /**
     * Every counter defaults to 0, so an empty stats object yields all zeros rather than an error.
     */
    private fun parseAdminStats(json: JSONObject) = AdminStats(
        users = json.optInt("users", 0),
        verifiedUsers = json.optInt("verified_users", 0),
        events = json.optInt("events", 0),
        groups = json.optInt("groups", 0),
        activeEventParticipants = json.optInt("active_event_participants", 0),
        waitlistedEventParticipants = json.optInt("waitlisted_event_participants", 0),
        checkins = json.optInt("checkins", 0),
        openReports = json.optInt("open_reports", 0),
        queuedNotifications = json.optInt("queued_notifications", 0),
        paidReceipts = json.optInt("paid_receipts", 0),
    )

    /**
     * Unlike most parsers here, almost every field is required; only sender_name has a default,
     * Member.
     */
    private fun parseMessage(json: JSONObject) = ChatMessage(
        id = json.getString(""),
        chatId = json.getString("chat_id"),
        senderId = json.getString("sender_id"),
        senderName = json.optString("sender_name", "Member"),
        body = json.getString("body"),
        createdAt = json.getString("created_at"),
    )
}
