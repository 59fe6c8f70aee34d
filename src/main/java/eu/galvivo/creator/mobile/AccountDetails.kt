/*
 * Groups account rows into four lists: profile, products, files and support.
 */
package eu.galvivo.creator.mobile

data class AccountDetails(
    val profile: List<AccountEntry>,
    val products: List<AccountEntry>,
    val files: List<AccountEntry>,
    val support: List<AccountEntry>
)
