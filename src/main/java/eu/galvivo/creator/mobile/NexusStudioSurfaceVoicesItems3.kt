package eu.galvivo.creator.mobile

/**
 * Looks up the content type of the item at a list index; throws if the index is out of range.
 */
internal class NexusStudioSurfaceVoicesItems3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
