/*
 * Holds one chat entry: key, revision, JSON payload and a user flag.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

data class NexusChatRow(
    val key: String,
    val revision: String,
    val payload: JSONObject,
    val user: Boolean
)
