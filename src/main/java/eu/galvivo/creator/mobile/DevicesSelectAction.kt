/*
 * Click handler that selects a device by writing its "id" into surface.selected.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

internal class DevicesSelectAction(
    private val surface: NexusCommanderSurface,
    private val device: JSONObject,
) : () -> Unit {
    override fun invoke() {
        surface.selected = device.optString("id")
    }
}
