package eu.galvivo.creator.mobile

/**
 * Adapts an item-based key function to the index-based form. The index must be valid for items.
 */
@Suppress("ObjectLiteralToLambda")
internal class ItemKeyFn(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = key.invoke(items[index]) }
