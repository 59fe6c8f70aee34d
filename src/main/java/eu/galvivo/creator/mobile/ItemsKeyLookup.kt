package eu.galvivo.creator.mobile

class ItemsKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list position to the key of that item; i must be within items, or the list lookup
     * throws.
     */
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
