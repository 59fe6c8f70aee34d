package eu.galvivo.creator.mobile

/**
 * One account row: an eyebrow, a title, a detail line and a value; equality compares all four.
 */
data class AccountEntry(val metadata: String, val title: String, val detail: String = "", val value: String = "")
