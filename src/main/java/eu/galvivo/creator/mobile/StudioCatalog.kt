/*
 * Reads a studio JSON payload into filtered row lists, allowed options and clamped limits, then
 * builds a draft's scene list from them. Rows whose id fails NexusNativeApi.studioId are dropped.
 * Only ready jobs contribute tracks, capped at 2000. scenes() checks each entry against
 * eligibleTracks and styles, so both lists shape which drafts are accepted.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

class StudioCatalog(val data: JSONObject) {
    val jobs = data.rows("jobs").filter { NexusNativeApi.studioId(it.optString("id")) }
    val videos = data.rows("videos").filter { NexusNativeApi.studioId(it.optString("id")) }
    val voices = data.rows("voices").filter { NexusNativeApi.studioId(it.optString("id")) }
    val drafts = data.rows("drafts").filter { NexusNativeApi.studioId(it.optString("id")) }
    /**
     * Order comes from the fixed list, not the payload, and codes outside it are dropped.
     */
    val languages = listOf("en", "nl", "pl").filter { data.values("languages").contains(it) }
    val cloning = data.values("cloningLanguages")
    val formats = listOf("portrait", "landscape", "square").filter { data.values("videoFormats").contains(it) }
    val styles = listOf("text", "nexus").filter { data.values("videoStyles").contains(it) }
    val captions = data.optBoolean("videoCaptions")
    /**
     * True when any job or video is still queued or running.
     */
    val active = (jobs + videos).any { it.optString("status") in listOf("queued", "running") }
    val maxLines = data.optInt("maxLines", 100).coerceIn(1, 100)
    val maxScenes = data.optInt("maxScenes", 6).coerceIn(1, 6)
    /**
     * A missing, NaN or infinite value falls back to 90; for example, 120 becomes 90 and 0.5
     * becomes 1.
     */
    val maxSeconds = data.optDouble("maxSequenceSeconds", 90.0).takeIf(Double::isFinite)?.coerceIn(1.0, 90.0) ?: 90.0

    val tracks = jobs.filter { it.optString("status") == "ready" }.flatMap { job ->
        job.rows("tracks").filter { NexusNativeApi.studioTrack(it.optString("file")) }.map {
            MediaTrack(job.optString("id"), it.optString("file"), it.optString("text"), it.optDouble("duration", Double.NaN))
        }
    }.take(2000)
    /**
     * Recomputed on each access; a missing duration stays NaN, so that track is excluded.
     */
    val eligibleTracks get() = tracks.filter { it.duration.isFinite() && it.duration > 0.1 && it.duration <= maxSeconds }

    fun scenes(draft: JSONObject): List<MediaScene>? {
        val items = draft.optJSONArray("scenes") ?: return null
        // A draft with no scenes or more than maxScenes is rejected as a whole.
        if (items.length() !in 1..maxScenes) return null
        return buildList(items.length()) {
            for (index in 0 until items.length()) {
                // The return exits scenes() itself, so one bad entry yields null rather than a
                // shorter list.
                val item = items.optJSONObject(index) ?: return null
                val track = eligibleTracks.firstOrNull { it.job == item.optString("jobId") && it.file == item.optString("file") } ?: return null
                // captions must be a real JSON boolean; the string "true" fails.
                if (item.optString("style") !in styles || item.opt("captions") !is Boolean) return null
                add(MediaScene(track, item.optString("style"), item.optBoolean("captions")))
            }
        }
    }
}
