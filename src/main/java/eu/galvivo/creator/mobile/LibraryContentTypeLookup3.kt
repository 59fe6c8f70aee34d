package eu.galvivo.creator.mobile

/**
 * Maps a position to its item's content type; a position outside items throws.
 */
class LibraryContentTypeLookup3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    @Override
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
