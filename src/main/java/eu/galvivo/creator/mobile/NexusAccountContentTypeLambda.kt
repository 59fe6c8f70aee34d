/*
 * Adapts a per-entry content-type function to index lookup; an out-of-range index throws.
 */
package eu.galvivo.creator.mobile

internal class NexusAccountContentTypeLambda(
    private val contentType: (AccountEntry) -> Any?,
    private val items: List<AccountEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
