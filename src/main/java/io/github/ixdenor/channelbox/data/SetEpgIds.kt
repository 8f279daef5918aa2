/*
 * Saves the matcher's assigned EPG id for each changed channel.
 */
package io.github.ixdenor.channelbox.data

private suspend fun TvRepository.setEpgIds(changed: List<ChannelEntity>, matcher: EpgMatcher) {
    changed.forEach { db.channels().setEpgId(it.id, matcher.assigned.getValue(it.id)) }
}
