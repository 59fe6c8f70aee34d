package eu.galvivo.creator.mobile

private class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * Non-number indexes throw; a Long 3L becomes item index 3.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(index: Int): Any? = key(items[index])
}
