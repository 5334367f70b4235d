/*
 * Immutable user profile with value equality on all fields; only radiusKm has a default, 25, and
 * every other field must be given.
 */
package com.galtenex.app

data class UserProfile(
    val id: String,
    val email: String,
    val displayName: String,
    val profileType: String,
    val city: String,
    val preferredLanguage: String,
    val bio: String,
    val avatarUrl: String,
    val premiumTier: String,
    val role: String,
    val verified: Boolean,
    val trustScore: Int,
    val radiusKm: Int = 25
)
