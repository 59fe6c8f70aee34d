/*
 * Turns NexusRcRules.progress for a job into a fraction by dividing by 100, so 50 gives 0.5f.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

internal class JobsProgressFraction(
    private val job: JSONObject,
) : () -> Float {
    override fun invoke(): Float {
        return NexusRcRules.progress(job) / 100f
    }
}
