/*
 * Adapts a per-item key function to index lookup so lazy-list rows are keyed by job.
 */
package eu.galvivo.creator.mobile

object JobsItemKey : (Any?) -> Any? {
    /**
     * Always returns null, whatever the item, so job rows get no per-item key from here.
     */
    override fun invoke(o: Any?): Any? {
        return null
    }

    /**
     * Maps a lazy-list index to the key of the job at that index.
     */
    internal class JobsItemKey(
        private val key: (Any) -> Any,
        private val items: List<Any>,
    ) : (Int) -> Any {
        override fun invoke(i: Int): Any = key(items[i])
    }
}
