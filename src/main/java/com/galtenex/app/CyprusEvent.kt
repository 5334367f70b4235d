/*
 * Holds one event as an immutable value: descriptive text, counts, the user's status and check-in
 * flag, and nullable coordinates.
 */
package com.galtenex.app

/**
 * The last seven properties default to false or empty strings, so callers may omit them; equality
 * and copy cover every property.
 */
data class CyprusEvent(
    val id: String,
    val title: String,
    val description: String,
    val city: String,
    val venue: String,
    val startsAt: String,
    val maxParticipants: Int,
    val category: String,
    val visibility: String,
    val participantDetails: String,
    val genderRestriction: String,
    val ageRecommendation: Int,
    val ageDelta: Int,
    val participants: Int,
    val waitlistCount: Int,
    val userStatus: String,
    val checkedIn: Boolean,
    val inviteCode: String,
    val inviteCount: Int,
    val creatorId: String,
    val latitude: Double?,
    val longitude: Double?,
    val isFavorite: Boolean = false,
    val favoriteCreatedAt: String = "",
    val chatId: String = "",
    val isOfficial: Boolean = false,
    val attendanceConfirmed: Boolean = false,
    val captainName: String = "",
    val captainBadge: String = ""
)
