/*
 * Flow collector that stores each emitted list of entries in browser.items, replacing the previous
 * list.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.VodEntity
import kotlinx.coroutines.flow.FlowCollector

private class VodListCollector(private val browser: VodBrowser) : FlowCollector<List<VodEntity>> {
    override suspend fun emit(value: List<VodEntity>) {
        browser.items = value
    }
}
