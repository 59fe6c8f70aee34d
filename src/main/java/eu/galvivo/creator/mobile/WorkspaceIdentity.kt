/*
 * Describes the current workspace user's role, feature flags and version.
 */
package eu.galvivo.creator.mobile

data class WorkspaceIdentity(val name: String, val role: String, val authenticated: Boolean, val creator: Boolean, val research: Boolean, val documents: Boolean, val media: Boolean, val version: String) {
    /**
     * True only for authenticated operators.
     */
    val commander get() = authenticated && role == "operator"
}
