package eu.galvivo.creator.mobile

private object NullItemKey : (Any?) -> Any? {
    /**
     * Gives every item the same null key, whatever its value.
     */
    override fun invoke(value: Any?): Any? = null
}
