package eu.galvivo.creator.mobile

private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * The index must be a Number; 2.9 truncates to item 2.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
