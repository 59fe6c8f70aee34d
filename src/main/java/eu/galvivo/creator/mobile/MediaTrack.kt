/*
 * Describes one job's audio file and derives its request path, MIME type and job/file key from the
 * job and file names.
 */
package eu.galvivo.creator.mobile

data class MediaTrack(val job: String, val file: String, val text: String, val duration: Double) {
    val path: String get() = "/hive-media-api/jobs/$job/tracks/$file"
    /**
     * Any file name not ending in .mp3 is reported as audio/wav.
     */
    val mime: String get() = if (file.endsWith(".mp3")) "audio/mpeg" else "audio/wav"
    val key: String get() = "$job/$file"
}
