package eu.galvivo.creator.mobile

/**
 * Always returns null for any item; the argument is never read.
 */
object LibraryItemContentTypeDefault : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
