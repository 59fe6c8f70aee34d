package eu.galvivo.creator.mobile

import org.json.JSONObject

internal class DevicesSelectAction(
    private val surface: NexusCommanderSurface,
    private val d: JSONObject,
) : () -> Unit {
    /**
     * Stores the device id as the selection; DevicesItemContent marks a row selected when its "id"
     * equals this value.
     */
    override fun invoke() {
        val s = d.optString("id");
        surface.selected = s
    }
}
