/*
 * Click handler asking the host to play its path as MP4 video.
 */
package eu.galvivo.creator.mobile

internal class PlayVideoAction(private val surface: NexusStudioSurface, private val path: String) : () -> Unit {
    override operator fun invoke() {
        surface.host.play(path, "video/mp4", true)
    }
}
