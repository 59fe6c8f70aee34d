/*
 * Maps a list index to its entry's key through the given key function.
 */
package eu.galvivo.creator.mobile

internal class NexusAccountKeyLambda(
    private val key: (AccountEntry) -> Any,
    private val items: List<AccountEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
