package io.github.ixdenor.channelbox.data

/**
 * Pure, Android-free matching of live channels to guide ids. The three tiers,
 * in precedence order:
 *  1. The channel's epgId against the EPG XML channel id, exactly.
 *  2. The channel's epgId against the EPG XML channel id, after normalization.
 *  3. Display-name matching, after normalization.
 * Name matches stay weak and may still be re-claimed by a later id match.
 */
class EpgMatcher(channels: List<Candidate>) {

    data class Candidate(val channelId: String, val epgId: String?, val names: List<String>)

    /**
     * With duplicate channelIds the last candidate wins, as associateBy keeps the final entry.
     */
    private val all: Map<String, Candidate> = channels.associateBy { it.channelId }
    /** Channels not matched yet. */
    private val unmatched = LinkedHashMap(all)
    /** Matched by display name only; may yield to a later exact id match. */
    private val weak = LinkedHashMap<String, Candidate>()

    private val pending = ArrayList<XmlChannel>()
    private var finalized = false

    /** channelId -> xmlChannelId lowercased, for the program apply phase. */
    val assigned = HashMap<String, String>()
    /** Lowercased XML channel ids worth parsing programmes for. */
    val wanted = HashSet<String>()

    /** Feed one XML `<channel>` as it streams by. */
    fun onChannel(id: String, displayNames: List<String>) {
        val ch = XmlChannel(id.trim(), displayNames)
        // After finish, later channels are matched at once against whatever is still unmatched or
        // weak.
        if (finalized) match(listOf(ch)) else pending.add(ch)
    }

    /** Whether the caller needs the parser to collect this XML id's programmes. */
    fun wants(xmlChannelId: String): Boolean {
        if (!finalized) finish() // matching must be complete before answering
        return xmlChannelId.trim().lowercase() in wanted
    }

    /** Finalize matching of the channels fed so far. */
    fun finish() {
        if (finalized) return
        finalized = true
        match(pending); pending.clear()
    }

    private fun match(xml: List<XmlChannel>) {
        // Tier 1: exact guide id.
        run {
            val map = HashMap<String, MutableList<Candidate>>()
            // Weak entries are included so an id match can take back a channel first matched by
            // name.
            for (c in unmatched.values + weak.values) {
                val key = c.epgId?.trim()?.lowercase() ?: continue
                map.getOrPut(key) { ArrayList() }.add(c)
            }
            // Within a tier the first XML channel fed wins, because assign ignores channels that
            // are already matched.
            for (ch in xml) map[ch.id.lowercase()]?.toList()?.forEach { assign(it, ch.id, byName = false) }
        }
        // Tier 2: normalized guide id.
        run {
            val map = HashMap<String, MutableList<Candidate>>()
            for (c in unmatched.values + weak.values) {
                val key = c.epgId?.let { normalizeName(it) } ?: continue
                // Ids that normalize to nothing are skipped so they cannot all collide on the
                // empty key.
                if (key.isEmpty()) continue
                map.getOrPut(key) { ArrayList() }.add(c)
            }
            for (ch in xml) map[normalizeName(ch.id)]?.toList()?.forEach { assign(it, ch.id, byName = false) }
        }
        // Tier 3: display-name match.
        run {
            val map = HashMap<String, MutableList<Candidate>>()
            // Only unmatched channels, so a name match never overrides an id match or an earlier
            // name match.
            for (c in unmatched.values) {
                for (key in c.names.map { normalizeName(it) }.filter { it.isNotEmpty() }.distinct()) {
                    map.getOrPut(key) { ArrayList() }.add(c)
                }
            }
            for (ch in xml) for (n in ch.names) map[normalizeName(n)]?.toList()?.forEach { assign(it, ch.id, byName = true) }
        }
    }

    /**
     * Forget assignments that produced no programmes so their channels can
     * be matched again.
     */
    fun releaseEmpty(withProgrammes: Set<String>) {
        val released = assigned.filterValues { it !in withProgrammes }
        for (channelId in released.keys.toList()) {
            val old = assigned.remove(channelId)
            // The XML id stays wanted while another channel is still assigned to it.
            if (old != null && old !in assigned.values) wanted.remove(old)
            weak.remove(channelId)
            all[channelId]?.let { unmatched[channelId] = it }
        }
        pending.clear()
        // The next run buffers channels again until finish.
        finalized = false
    }

    private fun assign(c: Candidate, xmlId: String, byName: Boolean) {
        val wasUnmatched = unmatched.remove(c.channelId) != null
        // Only an id match can replace a weak match; a second name match is ignored.
        val wasWeak = !wasUnmatched && !byName && weak.remove(c.channelId) != null
        if (!wasUnmatched && !wasWeak) return // already matched
        if (byName) weak[c.channelId] = c // may be re-claimed by a later id match
        val lower = xmlId.lowercase()
        assigned[c.channelId] = lower
        wanted.add(lower)
    }

    private data class XmlChannel(val id: String, val names: List<String>)

    companion object {
        /**
         * Example: "UK: BBC One HD (backup)" loses "UK: ", then "(backup)", then "hd" after
         * lowercasing, giving "bbcone".
         */
        private val countryPrefix = Regex("^\\s*[A-Za-z]{2,4}\\s*[:|]\\s*")
        private val bracketed = Regex("[\\[(][^\\])]*[\\])]")
        private val noise = Regex("\\b(hd|fhd|uhd|sd|4k|hevc|h265|h264|1080p|720p|50fps|60fps|backup|raw)\\b")

        /** Normalize display names/ids for fuzzy matching. */
        fun normalizeName(name: String): String =
            countryPrefix.replace(name, "")
                .replace(bracketed, " ")
                .lowercase()
                .replace(noise, " ")
                .filter { it.isLetterOrDigit() }
    }
}
