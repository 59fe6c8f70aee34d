/*
 * Checks voice scripts, titles and scene lists against limits, returning an error code or null,
 * and builds JSON request bodies; voicePayload splits lines the same way voiceError does.
 */
package eu.galvivo.creator.mobile

import org.json.JSONArray
import org.json.JSONObject

internal object NexusStudioRules {
    @JvmStatic
    fun voiceError(raw: String, maxLines: Int): String? {
        val lines = raw.lines().map(String::trim).filter(String::isNotEmpty)
        return when {
            // maxLines is clamped to 1..100; blank-only input leaves zero lines and fails here.
            lines.size !in 1..maxLines.coerceIn(1, 100) -> "lines"
            lines.any { it.length > 260 } -> "length"
            lines.sumOf(String::length) > 18_000 -> "total"
            else -> null
        }
    }

    @JvmStatic
    fun titleValid(name: String): Boolean = name.trim().length in 1..80 && name.none { it.code < 32 }

    @JvmStatic
    fun sceneError(durations: List<Double>, styles: List<String>, maxScenes: Int, maxSeconds: Double): String? = when {
        // A maxScenes of 10 clamps to 6.
        durations.size !in 1..maxScenes.coerceIn(1, 6) || durations.size != styles.size -> "count"
        // Durations must be finite, above 0.1, and at most 45 seconds for nexus or 90 for text.
        durations.indices.any { index ->
            !durations[index].isFinite() || durations[index] <= 0.1 || styles[index] !in setOf("text", "nexus") ||
                durations[index] > if (styles[index] == "nexus") 45.0 else 90.0
        } -> "duration"
        durations.sum() > maxSeconds.coerceIn(1.0, 90.0) -> "total"
        else -> null
    }

    internal fun voicePayload(raw: String, lang: String, voice: String, format: String, speed: Double) = JSONObject()
        .put("lines", JSONArray(raw.lines().map(String::trim).filter(String::isNotEmpty)))
        .put("lang", lang)
        .put("format", format)
        .put("speed", speed)
        .put("voiceId", voice.ifBlank { JSONObject.NULL })

    internal fun scenePayload(scenes: List<MediaScene>) = JSONArray(scenes.map(MediaScene::payload))
}
