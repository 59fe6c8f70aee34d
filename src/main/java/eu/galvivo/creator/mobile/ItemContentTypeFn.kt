package eu.galvivo.creator.mobile

/**
 * Adapts an item-based content-type function to the index-based form. The index must be valid for
 * items.
 */
@Suppress("ObjectLiteralToLambda")
internal class ItemContentTypeFn(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType.invoke(items[index]) }
