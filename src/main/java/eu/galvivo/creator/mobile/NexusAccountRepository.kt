/*
 * Loads account data on the IO dispatcher and turns it into a ProfileState. load checks the owner
 * before and after the request, returns Commander early for the operator role, keeps the code of a
 * NexusNativeApi.Failure, maps any other exception to Unavailable(null) and rethrows cancellation.
 * parse turns the JSON into AccountDetails, with profile fields plus three row lists built by
 * parseRows.
 */
package eu.galvivo.creator.mobile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class NexusAccountRepository {
    suspend fun load(owner: String, role: String): ProfileState = withContext(Dispatchers.IO) {
        try {
            NexusNativeApi.requireOwner(owner)
            // The operator role returns before any request is made, so no account data is fetched
            // for it.
            if (role == "operator") return@withContext ProfileState.Commander
            val root = NexusNativeApi.get("/api/unified-account")
            // The owner may have changed while the request was running.
            NexusNativeApi.requireOwner(owner)
            ProfileState.Ready(parse(root))
        } catch (cause: CancellationException) {
            // Caught first so that cancelling the coroutine is rethrown rather than turned into
            // Unavailable by the general Exception handler.
            throw cause
        } catch (cause: NexusNativeApi.Failure) {
            ProfileState.Unavailable(cause.code)
        } catch (_: Exception) {
            ProfileState.Unavailable(null)
        }
    }

    companion object {
        fun parse(root: JSONObject): AccountDetails {
            val profile = root.optJSONObject("profile")
            val profileRows = listOf("name", "email", "company", "country").mapNotNull { key ->
                val value = profile?.optString(key, "").orEmpty()
                // Blank values and the literal text "null" are dropped, so a missing profile
                // yields an empty list; kept values are cut to 500 characters.
                if (value.isBlank() || value == "null") null else AccountEntry(key, value.take(500))
            }
            return AccountDetails(
                profile = profileRows,
                products = parseRows(root, "products", "display_name", "product_slug", "status"),
                files = parseRows(root, "artifacts", "title", "file_name", "size_bytes"),
                support = parseRows(root, "tickets", "subject", "title", "status")
            )
        }

        private fun parseRows(
            root: JSONObject,
            key: String,
            primary: String,
            fallback: String,
            statusKey: String
        ): List<AccountEntry> {
            val values: JSONArray = root.optJSONArray(key) ?: return emptyList()
            // At most the first 100 items are read; non-object items are skipped.
            return List(minOf(100, values.length())) { index ->
                val item = values.optJSONObject(index) ?: return@List null
                AccountEntry(
                    metadata = key,
                    title = item.optString(primary, item.optString(fallback, "HIVE")).take(400),
                    detail = item.optString(fallback, "").take(400),
                    value = item.optString(statusKey, "").take(1_000)
                )
            }.filterNotNull()
        }
    }
}
