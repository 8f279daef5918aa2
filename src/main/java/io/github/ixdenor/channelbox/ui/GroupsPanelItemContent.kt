/*
 * Draws one row of the groups panel in a lazy list: a SectionHeader for a Header row and a
 * GroupRow for an Item row. Each branch remembers a click object bound to onSelect and the row's
 * index, and rebuilds it only when either of them changes. The whole body is skipped when the
 * dirty bits show that nothing relevant changed. Every start group call must stay paired with its
 * end group call.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class GroupsPanelItemContent(
    private val items: List<MenuRow>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
    private val counts: Map<ChannelFilter, Int>,
    private val active: ChannelFilter,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // Dirty bits: 0x06 track the scope, 0x30 track the index
        var dirty = changed
        // When the caller left the scope bits at zero, ask the composer: 4 means the scope
        // changed, 2 means it did not.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The same check for the index: 32 if it changed, 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked bits equal 0x92: the index is unchanged (16), bits 0x80 and
        // 0x02 are set, bit 0x01 is clear, and the composer is skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress())
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")

            // Throws if index is outside items.
            val row = items[index]
            composer.startReplaceGroup(1863461664)
            if (row is MenuRow.Header) {
                composer.startReplaceGroup(614302278)
                composer.startReplaceGroup(614310873)
                // The remembered click handler is rebuilt when onSelect or the index changes
                val invalid = composer.changed(onSelect) or
                    (((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32)
                // On the first pass this returns Composer.Empty because nothing has been stored
                // yet.
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = SectionHeaderSelect(onSelect, index)
                    composer.updateRememberedValue(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                val click = onClick as () -> Unit
                composer.endReplaceGroup()
                composer.runComposable { SectionHeader(
                    title = row.label,
                    expanded = row.open,
                    showChevron = row.collapsible,
                    first = index == 0,
                    highlighted = index == selected,
                    onClick = click,
                ) }
                composer.endReplaceGroup()
            } else {
                // A row that is neither a Header nor an Item closes its group and then throws
                // NoWhenBranchMatchedException.
                if (row !is MenuRow.Item) {
                    composer.startReplaceGroup(614300995)
                    composer.endReplaceGroup()
                    throw NoWhenBranchMatchedException()
                }
                composer.startReplaceGroup(614313687)
                composer.startReplaceGroup(614322809)
                // The remembered click handler is rebuilt when onSelect or the index changes
                val invalid = composer.changed(onSelect) or
                    (((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = GroupRowSelect(onSelect, index)
                    composer.updateRememberedValue(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                val click = onClick as () -> Unit
                composer.endReplaceGroup()
                composer.runComposable { GroupRow(
                    filter = row.filter,
                    count = counts[row.filter],
                    selected = row.filter == active,
                    highlighted = index == selected,
                    indented = row.indented,
                    onClick = click,
                ) }
                composer.endReplaceGroup()
            }
            // Closes the group opened before the Header/Item branch.
            composer.endReplaceGroup()

            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
