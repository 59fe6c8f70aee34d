/*
 * Reads JSON arrays from an object as typed lists, returning an empty list when the key holds no
 * array.
 */
package eu.galvivo.creator.mobile

import org.json.JSONObject

/** The objects of the array under [key]; non-object entries are skipped. */
fun JSONObject.rows(key: String): List<JSONObject> {
    val arr = optJSONArray(key) ?: return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}

/** The entries of the array under [key] as strings. */
fun JSONObject.values(key: String): List<String> {
    val arr = optJSONArray(key) ?: return emptyList()
    // optString turns numbers and other non-string entries into their text form.
    return (0 until arr.length()).map { arr.optString(it) }
}
