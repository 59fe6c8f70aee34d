/*
 * Holds two fixed composable lambdas for lazy list items, each calling NexusSection with the
 * heading Video or Audio.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletons {

    val videoLambda: @Composable LazyItemScope.() -> Unit = {
        NexusSection("Video")
    }

    val audioLambda: @Composable LazyItemScope.() -> Unit = {
        NexusSection("Audio")
    }
}
