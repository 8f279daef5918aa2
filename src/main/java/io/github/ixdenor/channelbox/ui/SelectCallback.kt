package io.github.ixdenor.channelbox.ui

// Reports the row at the captured index as selected.
internal class SelectCallback(internal val onSelect: (Int) -> Unit, internal val index: Int) : () -> Unit {
    /**
     * The index is fixed at construction, so callers build one instance per row.
     */
    override operator fun invoke() {
        onSelect(index)
    }
}
