package eu.galvivo.creator.mobile

/**
 * Plain name and detail pair; equality compares both strings.
 */
data class AccountEntry(val name: String, val detail: String)
