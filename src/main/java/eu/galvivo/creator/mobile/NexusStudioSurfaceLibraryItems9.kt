package eu.galvivo.creator.mobile

/**
 * Returns null for every item, so no item supplies a value.
 */
internal object NexusStudioSurfaceLibraryItems9 : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
