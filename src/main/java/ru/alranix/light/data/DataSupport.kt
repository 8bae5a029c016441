/*
 * Converts between ISO-8601 instant strings in UTC and calendar dates in the device's current time
 * zone, and reads single fields of a JsonObject: opt* functions fall back to a default, require*
 * functions throw IllegalArgumentException. It also parses DD.MM.YYYY input, multiplies Longs with
 * an overflow check and checks file ids against the UUID layout.
 */
package ru.alranix.light.data

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The zone is queried on each call, so a zone change on the device affects the next conversion.
 */
private fun deviceZone(): TimeZone = TimeZone.currentSystemDefault()

@OptIn(kotlin.time.ExperimentalTime::class)
fun nowUtcText(): String = Clock.System.now().toString()

@OptIn(kotlin.time.ExperimentalTime::class)
fun todayText(): String = Clock.System.todayIn(deviceZone()).toString()

/**
 * An instant at 22:30 UTC falls on the following calendar day in a zone at UTC+3, and that later
 * date is what is returned.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
fun instantLocalDateText(timestamp: String): String =
    Instant.parse(timestamp).toLocalDateTime(deviceZone()).date.toString()

@OptIn(kotlin.time.ExperimentalTime::class)
fun instantLocalLabel(timestamp: String): String {
    val time = Instant.parse(timestamp).toLocalDateTime(deviceZone())
    // The month ordinal is zero-based, hence the added one in the DD.MM.YYYY HH:MM label.
    return "${time.day.two()}.${(time.month.ordinal + 1).two()}.${time.year.toString().padStart(4, '0')} ${time.hour.two()}:${time.minute.two()}"
}

@OptIn(kotlin.time.ExperimentalTime::class)
fun localDateStartUtcText(date: String): String =
    LocalDate.parse(date).atStartOfDayIn(deviceZone()).toString()

fun parseRuDate(text: String): LocalDate {
    val match = Regex("""(\d{2})\.(\d{2})\.(\d{4})""").matchEntire(text)
        ?: throw IllegalArgumentException("Укажите дату в формате ДД.ММ.ГГГГ")
    val (day, month, year) = match.destructured
    // The regex only checks the shape; the LocalDate constructor then rejects impossible days such
    // as 31.02, and that failure is rethrown with the offending text.
    return runCatching { LocalDate(year.toInt(), month.toInt(), day.toInt()) }
        .getOrElse { throw IllegalArgumentException("Такой даты нет: $text") }
}

private fun Int.two(): String = toString().padStart(2, '0')

fun multiplyExact(a: Long, b: Long): Long {
    val result = a * b
    // Dividing the product by a gives back b only when nothing overflowed: 3 × 4 = 12 and 12 / 3 =
    // 4. The product of -1 and Long.MIN_VALUE wraps to MIN_VALUE, and dividing that by -1 wraps
    // again to b, so that case needs its own test.
    if (a != 0L && (result / a != b || (a == -1L && b == Long.MIN_VALUE))) {
        throw ArithmeticException("long overflow")
    }
    return result
}

fun requireUuid(id: String) {
    require(uuidPattern.matches(id)) { "Некорректный идентификатор файла" }
}

private val uuidPattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

/**
 * Absent keys, nested objects or arrays, and JSON null all yield the fallback; numbers and
 * booleans come back as their literal text.
 */
fun JsonObject.optString(key: String, fallback: String = ""): String =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: fallback

fun JsonObject.optBoolean(key: String, fallback: Boolean): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: fallback

/**
 * Integral values are read directly; a fractional number such as 2.7 is cut to 2 before narrowing
 * to Int.
 */
fun JsonObject.optInt(key: String, fallback: Int): Int =
    (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }?.toInt() ?: fallback

fun JsonObject.optLong(key: String, fallback: Long): Long =
    (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: fallback

fun JsonObject.isNullAt(key: String): Boolean = this[key] == null || this[key] is JsonNull

fun JsonObject.requireString(key: String): String =
    ((this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content) ?: throw IllegalArgumentException("Нет поля $key")

fun JsonObject.requireLong(key: String): Long =
    ((this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }) ?: throw IllegalArgumentException("Нет числа $key")

fun JsonObject.requireInt(key: String): Int = requireLong(key).toInt()

fun JsonObject.requireBoolean(key: String): Boolean =
    ((this[key] as? JsonPrimitive)?.booleanOrNull) ?: throw IllegalArgumentException("Нет поля $key")

fun JsonObject.requireObject(key: String): JsonObject =
    (this[key] as? JsonObject) ?: throw IllegalArgumentException("Нет объекта $key")

fun JsonObject.requireArray(key: String): JsonArray =
    (this[key] as? JsonArray) ?: throw IllegalArgumentException("Нет списка $key")

fun JsonElement.asObject(): JsonObject =
    this as? JsonObject ?: throw IllegalArgumentException("Ожидался объект")
