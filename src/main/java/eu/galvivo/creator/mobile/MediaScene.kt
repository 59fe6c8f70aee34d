/*
 * Pairs a media track with a style and a captions flag, and payload() puts these into JSON under
 * jobId, file, style and captions.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

data class MediaScene(
    val track: MediaTrack,
    val style: String = "text",
    val captions: Boolean = true
) {
    fun payload(): JSONObject = JSONObject()
        .put("jobId", track.job)
        .put("file", track.file)
        .put("style", style)
        .put("captions", captions)
}
