/*
 * Host saves the MP4, named from id's first eight characters; a null id throws.
 */
package eu.galvivo.creator.mobile

internal class SaveVideoAction(private val surface: NexusStudioSurface, private val path: String, private val id: String?) : () -> Unit {
    override operator fun invoke() {
        surface.host.save(path, "video/mp4", "HIVE-Video-${id!!.take(8)}.mp4")
    }
}
