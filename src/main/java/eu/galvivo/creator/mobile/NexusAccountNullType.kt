package eu.galvivo.creator.mobile

/** Default content type for account list items: none. */
internal object NexusAccountNullType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets its own content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
