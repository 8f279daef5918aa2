package io.github.ixdenor.channelbox.data

/** What Back does with nothing open on screen. */
enum class BackAction(val label: String) {
    /**
     * This is the AppSettings default; each label is the text shown for that choice.
     */
    ASK_EXIT("Press Back twice to exit"),
    OPEN_GUIDE("Never exit (set-top box)"),
    EXIT("Exit right away"),
}
