package eu.galvivo.creator.mobile

object JobsItemKey : (Any?) -> Any? {
    /**
     * Always returns null, whatever the item, so job rows get no per-item key from here.
     */
    override fun invoke(o: Any?): Any? {
        return null
    }
}
