package eu.galvivo.creator.mobile

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the profile state; [refresh] shows loading and then the repository's result. */
class ProfileController(private val repo: NexusAccountRepository = NexusAccountRepository()) {
    private val mutable = MutableStateFlow<ProfileState>(ProfileState.Loading)
    val state: StateFlow<ProfileState> = mutable.asStateFlow()

    suspend fun refresh(owner: String, role: String) {
        // Every refresh resets to Loading first; if load throws, the state stays Loading.
        mutable.value = ProfileState.Loading
        mutable.value = repo.load(owner, role)
    }
}
