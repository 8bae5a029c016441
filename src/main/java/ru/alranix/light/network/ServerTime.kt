/*
 * Converts offset-bearing ISO-8601 text to an Instant; malformed text throws
 * DateTimeParseException.
 */
package ru.alranix.light.network

import java.time.Instant
import java.time.OffsetDateTime

fun parseServerInstant(value: String): Instant = OffsetDateTime.parse(value).toInstant()
