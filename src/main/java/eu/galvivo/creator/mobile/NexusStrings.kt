/*
 * Chooses among three translations of one UI text by language code, with English as the default.
 */
package eu.galvivo.creator.mobile

/**
 * Picks the Dutch, English or Polish variant of a UI text; English is the fallback.
 */
class NexusStrings(private val lang: String) {
    fun t(nl: String, en: String, pl: String): String =
        when (lang) {
            "nl" -> nl
            "pl" -> pl
            else -> en
        }
}
