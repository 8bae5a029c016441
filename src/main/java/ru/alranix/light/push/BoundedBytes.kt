package ru.alranix.light.push

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Читает поток целиком, но не больше [limit] байт; более длинный поток — ошибка, а не обрезанные данные. */
fun InputStream.boundedBytes(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) return out.toByteArray()
        check(out.size() + read <= limit) { "Файл больше ${limit / (1024 * 1024)} МБ" }
        out.write(buffer, 0, read)
    }
}

@JvmName("boundedBytesOf")
fun boundedBytes(stream: InputStream, limit: Int): ByteArray = stream.boundedBytes(limit)
