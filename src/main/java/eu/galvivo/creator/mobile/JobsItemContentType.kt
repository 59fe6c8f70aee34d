/*
 * Adapts a per-item content-type function to index lookup; a null type passes through unchanged.
 */
package eu.galvivo.creator.mobile

/**
 * Maps a lazy-list index to the content type of the job at that index.
 */
internal class JobsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
