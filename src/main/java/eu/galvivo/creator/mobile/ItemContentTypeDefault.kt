package eu.galvivo.creator.mobile

// Default content type for lazy list items: every item maps to null.
internal object ItemContentTypeDefault : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
