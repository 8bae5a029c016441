/*
 * Carries a user id, access token, its expiry and optional server time.
 */
package ru.alranix.light.network

import java.time.Instant

data class ServerAuthSession(
    val userId: String,
    val accessToken: String,
    val accessTokenExpiresAt: Instant,
    val serverTime: Instant?
)
