/*
 * States of the profile screen: Ready carries loaded account details, and Unavailable carries a
 * nullable status.
 */
package eu.galvivo.creator.mobile

sealed interface ProfileState {
    data object Loading : ProfileState
    data object Commander : ProfileState
    data class Ready(val details: AccountDetails) : ProfileState
    data class Unavailable(val status: Int?) : ProfileState
}
