/*
 * Summarizes a JSON snapshot into array sizes, counts of in-progress entries and string lists,
 * reading any absent array as zero or empty.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

data class MediaSummary(
    val audio: Int,
    val videos: Int,
    val voices: Int,
    val drafts: Int,
    val active: Int,
    val languages: List<String>,
    val avatarReady: Boolean
) {
    companion object {
        private fun size(obj: JSONObject, key: String) = obj.optJSONArray(key)?.length() ?: 0
        /**
         * Counts entries whose status is queued or running, so the statuses queued, done and
         * running give 2.
         */
        private fun count(obj: JSONObject, key: String) = obj.optJSONArray(key)?.let { items ->
            (0 until items.length()).count { items.optJSONObject(it)?.optString("status") in listOf("queued", "running") }
        } ?: 0
        private fun values(obj: JSONObject, key: String) = obj.optJSONArray(key)?.let { values ->
            List(values.length()) { values.optString(it) }
        } ?: emptyList()

        /**
         * active adds the in-progress jobs and videos, and avatarReady needs videoStyles to
         * contain nexus.
         */
        fun from(snapshot: JSONObject) = MediaSummary(
            size(snapshot, "jobs"),
            size(snapshot, "videos"),
            size(snapshot, "voices"),
            size(snapshot, "drafts"),
            count(snapshot, "jobs") + count(snapshot, "videos"),
            values(snapshot, "languages"),
            values(snapshot, "videoStyles").contains("nexus")
        )
    }
}
