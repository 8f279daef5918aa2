/*
 * Renders one row of a lazy category list. It reads the (id, label, count) triple at the given
 * index, works out whether the row is the active category and whether it is locked from the
 * override map, and builds remembered select, open and lock-toggle callbacks for CategoryEntry.
 * Each callback is cached in the composer and rebuilt only when one of its inputs changes.
 * Dirty-bit checks on scope and index let Compose skip the whole row when neither changed.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import io.github.ixdenor.channelbox.data.OverrideEntity

/**
 * items is indexed by the lazy-list index. overrides is read during composition, so a change to
 * its value recomposes the row.
 */
private class CategoryItemContent(private val items: List<Triple<String?, String, Int>>, private val browser: VodBrowser, private val categoryFocus: FocusRequester, private val vm: TvViewModel, private val overrides: State<Map<String, OverrideEntity>>) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 describe scope. If the caller sent no info there, scope is compared here: 4
        // means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 0x30 describe index: 32 means changed, 16 means unchanged. For example, changed=0
        // with the same scope and index gives dirty=2|16=18.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The masked bits must equal 146 (0x92): scope unchanged (2), index unchanged (16), bit
        // 0x80 set and bit 0x01 clear, and the composer must allow skipping. For example,
        // changed=0x80 with the same scope and index gives dirty 0x92, so the row is skipped.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
                                composer.startReplaceGroup(-785357259)
                                val (id, label, count) = items[index]
                                // A row is active only while the search query is blank. A null id
                                // is active when the browser's category is also null.
                                val active = browser.query.isBlank() && browser.category == id
                                // The null-id row and VOD_CONTINUE never get lock handling.
                                val lockable = id != null && id != VOD_CONTINUE
                                // id!! is reached only when lockable is true. A missing override
                                // or a null locked flag counts as unlocked.
                                val locked = lockable && overrides.value[TvViewModel.vodKey(browser.kind, id!!)]?.locked == true
                                // Only the active row carries categoryFocus, so requesting that
                                // focus lands on the selected category.
                                val modifier = if (active) Modifier.focusRequester(categoryFocus) else Modifier
                                composer.startReplaceGroup(-856583928)
                                // Non-lockable rows pass null, so CategoryEntry gets no lock
                                // action for them.
                                val toggleLock: (() -> Unit)?
                                if (lockable) {
                                    composer.startReplaceGroup(-856583598)
                                    // Uses or rather than || so every changed() check runs on each
                                    // pass, which keeps the composer's recorded slots in a fixed
                                    // order. vm is compared by instance.
                                    val invalid = composer.changedInstance(vm) or composer.changed(browser) or composer.changed(id) or composer.changed(locked)
                                    var value = composer.rememberedValue()
                                    // Composer.Empty means nothing is stored yet, which happens on
                                    // the first composition of this group.
                                    if (invalid || value === Composer.Empty) {
                                        value = ToggleCategoryLockAction(vm, browser, id, locked)
                                        composer.updateRememberedValue(value)
                                    }
                                    toggleLock = value as () -> Unit
                                    composer.endReplaceGroup()
                                } else {
                                    toggleLock = null
                                }
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(-856598362)
                                // locked is captured by value, so toggling the lock rebuilds the
                                // select action with the new state.
                                val selectInvalid = composer.changed(browser) or composer.changed(locked) or composer.changedInstance(vm) or composer.changed(id)
                                var select = composer.rememberedValue()
                                if (selectInvalid || select === Composer.Empty) {
                                    select = SelectCategoryAction(browser, locked, vm, id)
                                    composer.updateRememberedValue(select)
                                }
                                val onClick = select as () -> Unit
                                composer.endReplaceGroup()
                                composer.startReplaceGroup(-856594735)
                                // label is also an input here because the PIN prompt built by the
                                // open action includes it.
                                val openInvalid = composer.changed(browser) or composer.changed(id) or composer.changed(locked) or composer.changedInstance(vm) or composer.changed(label)
                                var open = composer.rememberedValue()
                                if (openInvalid || open === Composer.Empty) {
                                    open = OpenCategoryAction(locked, vm, label, browser, id)
                                    composer.updateRememberedValue(open)
                                }
                                val onOpen = open as () -> Unit
                                composer.endReplaceGroup()
                                composer.runComposable { CategoryEntry(
                                    label,
                                    count,
                                    active,
                                    modifier,
                                    onClick,
                                    onOpen,
                                    locked,
                                    toggleLock,
                                ) }
                                // Closes the group opened before the triple was read.
                                composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
