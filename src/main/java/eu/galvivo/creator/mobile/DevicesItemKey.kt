/*
 * Key function that returns null for every item it is given.
 */
package eu.galvivo.creator.mobile

object DevicesItemKey : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        return null
    }
}
