/*
 * Indexes each emitted override list by id; with duplicate ids, the last one wins.
 */
package io.github.ixdenor.channelbox.ui

import io.github.ixdenor.channelbox.data.OverrideEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<OverrideEntity>>.overridesById(): Flow<Map<String, OverrideEntity>> =
    map { list -> list.associateBy { it.id } }
