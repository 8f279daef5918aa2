package io.github.ixdenor.channelbox.ui

// Reports the row at the captured index as toggled for favorites.
internal class FavoriteCallback(internal val onFavorite: (Int) -> Unit, internal val index: Int) : () -> Unit {
    /**
     * Each row needs its own instance, since the index is fixed at construction.
     */
    override operator fun invoke() {
        onFavorite(index)
    }
}
