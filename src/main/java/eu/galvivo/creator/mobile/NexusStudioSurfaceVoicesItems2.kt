package eu.galvivo.creator.mobile

/**
 * Looks up the key of the item at a list index; throws if the index is out of range.
 */
internal class NexusStudioSurfaceVoicesItems2(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
