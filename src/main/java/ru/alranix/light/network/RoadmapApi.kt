/*
 * Downloads the roadmap JSON from the server and turns it into a Roadmap of in-development and
 * implemented entries. loadRoadmap runs the HTTPS GET on a private single-thread executor, parses
 * the body with toEntries and posts the Result to the main thread. Failures are caught by
 * runCatching and delivered as a failed Result instead of being thrown, whether they come from the
 * connection, a non-200 status or malformed JSON.
 */
package ru.alranix.light.network

import android.os.Handler
import android.os.Looper
import java.net.URL
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import ru.alranix.light.shared.Roadmap
import ru.alranix.light.shared.RoadmapEntry

class RoadmapApi {
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun loadRoadmap(done: (Result<Roadmap>) -> Unit) {
        executor.execute {
            val result = runCatching {
                val connection = URL("https://$SERVER_HOST/roadmap/index.json")
                    .openConnection() as HttpsURLConnection
                try {
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 15_000
                    // Редиректы не выполняются.
                    connection.instanceFollowRedirects = false

                    // Redirects are not followed, so a 3xx answer also fails here and only a
                    // direct 200 is read.
                    if (connection.responseCode != 200) {
                        throw IllegalStateException("Список временно недоступен. Повторите позже.")
                    }
                    val text = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(text)
                    Roadmap(
                        inDevelopment = json.optJSONArray("in_development").toEntries(),
                        implemented = json.optJSONArray("implemented").toEntries(includeRelease = true),
                    )
                } finally {
                    connection.disconnect()
                }
            }
            // This is posted for success and failure alike, so the callback always runs on the
            // main thread.
            main.post { done(result) }
        }
    }

    private fun JSONArray?.toEntries(includeRelease: Boolean = false): List<RoadmapEntry> {
        if (this == null) return emptyList()
        // Each element must be an object; otherwise getJSONObject throws and the whole load fails.
        return List(length()) { index ->
            val item = getJSONObject(index)
            val items = item.optJSONArray("items")
            // Release version and date are read only for implemented entries; in-development
            // entries get empty strings.
            RoadmapEntry(
                title = item.optString("title"),
                text = item.optString("text"),
                items = if (items == null) emptyList()
                    else List(items.length()) { subIndex -> items.getString(subIndex) },
                version = if (includeRelease) item.optString("version") else "",
                date = if (includeRelease) item.optString("date") else "",
            )
        }
    }
}
