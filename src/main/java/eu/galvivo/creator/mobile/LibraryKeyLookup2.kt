package eu.galvivo.creator.mobile

/**
 * Maps a position to its item's key; a position outside items throws.
 */
class LibraryKeyLookup2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    @Override
    override fun invoke(p1: Int): Any? = key(items[p1])
}
