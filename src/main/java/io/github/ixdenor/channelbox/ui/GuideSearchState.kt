package io.github.ixdenor.channelbox.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Search query, results and focus cursor of the guide search. */
class GuideSearchState {
    var query by mutableStateOf("")
    var results by mutableStateOf<List<TvViewModel.GuideHit>?>(null)
    /**
     * A plain field, so changing it does not trigger recomposition.
     */
    var focusIndex = 0
}
