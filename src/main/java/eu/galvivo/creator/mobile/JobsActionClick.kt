/*
 * Click handler that sends a "job" action with the job's "id" to the surface's host.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

internal class JobsActionClick(
    private val surface: NexusCommanderSurface,
    private val job: JSONObject,
) : () -> Unit {
    override fun invoke() {
        surface.host.action("job", job.optString("id"))
    }
}
