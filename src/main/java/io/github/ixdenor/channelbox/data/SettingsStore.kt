/*
 * Maps the app's preferences DataStore to and from AppSettings. Reads go through flow, which turns
 * each stored Preferences snapshot into AppSettings with toSettings and fills every absent key
 * with a fixed default. current takes a single snapshot of that flow. Writes are suspend
 * functions, each running one DataStore edit. Every playlist change goes through editPlaylists: it
 * decodes the stored JSON list, or the legacy single-source keys when there is none, applies one
 * mutation, writes the whole list back as JSON and zeroes the last refresh time.
 */
package io.github.ixdenor.channelbox.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Top-level delegate, so every SettingsStore shares the single DataStore instance for the
 * "settings" file, whatever Context it was built with; DataStore does not allow two active
 * instances on one file.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

/** Reload intervals in hours; 0 means reload only on demand. */
val REFRESH_CHOICES = listOf(6, 12, 24, 48, 0)

/**
 * Any value at or below zero counts as off, not just 0. For example, 24 gives "Every 24 hours" and
 * -1 gives the off label.
 */
fun refreshLabel(hours: Int): String =
    if (hours <= 0) "Off (only when you choose Reload)" else "Every $hours hours"

/** Typed access to the app's settings DataStore. */
class SettingsStore(private val context: Context) {

    /**
     * These strings are the names stored on disk. Renaming one orphans the saved value, which then
     * reads back as its default in toSettings.
     */
    internal object Keys {
        val SOURCE = stringPreferencesKey("source_type")
        val M3U_URL = stringPreferencesKey("m3u_url")
        val EPG_URL = stringPreferencesKey("epg_url")
        val XT_SERVER = stringPreferencesKey("xt_server")
        val XT_USER = stringPreferencesKey("xt_user")
        val XT_PASS = stringPreferencesKey("xt_pass")
        val START_ON_BOOT = booleanPreferencesKey("start_on_boot")
        val START_ON_WAKE = booleanPreferencesKey("start_on_wake")
        val INVERT_KEYS = booleanPreferencesKey("invert_channel_keys")
        val CAPTIONS_DEFAULT = booleanPreferencesKey("captions_by_default")
        val LAST_CHANNEL = stringPreferencesKey("last_channel")
        val LAST_REFRESH = longPreferencesKey("last_refresh")
        val REFRESH_HOURS = intPreferencesKey("refresh_hours")
        val BACK_ACTION = stringPreferencesKey("back_action")
        val AUTO_UPDATE = booleanPreferencesKey("auto_update_check")
        val SOFTWARE_AUDIO = booleanPreferencesKey("prefer_software_audio")
        val VIDEO_SCALE = intPreferencesKey("video_scale")
        val MAX_QUALITY = intPreferencesKey("max_quality")
        val PIP = booleanPreferencesKey("pip_on_leave")
        val IDLE_CLOSE = intPreferencesKey("idle_close_seconds")
        val GUIDE_DAYS = intPreferencesKey("guide_days")
        val PIN_HASH = stringPreferencesKey("pin_hash")
        val PIN_SETTINGS = booleanPreferencesKey("pin_settings")
        val DNS = stringPreferencesKey("net_dns")
        val DNS_URL = stringPreferencesKey("net_dns_url")
        val PROXY_TYPE = stringPreferencesKey("net_proxy_type")
        val PROXY_HOST = stringPreferencesKey("net_proxy_host")
        val PROXY_PORT = intPreferencesKey("net_proxy_port")
        val PROXY_USER = stringPreferencesKey("net_proxy_user")
        val PROXY_PASS = stringPreferencesKey("net_proxy_pass")
        val VPN_ON = booleanPreferencesKey("vpn_enabled")
        val VPN_CONFIG = stringPreferencesKey("vpn_config")
        val VPN_ALL = booleanPreferencesKey("vpn_all_apps")
        val USER_AGENT = stringPreferencesKey("net_user_agent")
        val ST_TYPE = stringPreferencesKey("st_type")
        val ST_REMOVABLE = intPreferencesKey("st_removable")
        val SMB_HOST = stringPreferencesKey("smb_host")
        val SMB_SHARE = stringPreferencesKey("smb_share")
        val SMB_PATH = stringPreferencesKey("smb_path")
        val SMB_USER = stringPreferencesKey("smb_user")
        val SMB_PASS = stringPreferencesKey("smb_pass")
        val SMB_DOMAIN = stringPreferencesKey("smb_domain")
        val DAV_URL = stringPreferencesKey("dav_url")
        val DAV_USER = stringPreferencesKey("dav_user")
        val DAV_PASS = stringPreferencesKey("dav_pass")
        val SKIPPED_VERSION = stringPreferencesKey("skipped_version")
        val PLAYLISTS = stringPreferencesKey("playlists")
    }

    /**
     * Converts each DataStore emission afresh, so collectors get a new AppSettings after every
     * committed edit, including edits to keys they do not use.
     */
    val flow: Flow<AppSettings> = context.dataStore.data.map { p -> p.toSettings() }

    /**
     * Suspends until DataStore yields a snapshot, returns it converted and stops collecting.
     */
    suspend fun current(): AppSettings = flow.first()

    /**
     * The saved playlist list. Without a stored list, the legacy single-source
     * settings surface as one entry with [LEGACY_ID]; if no legacy source was
     * configured, the list is empty.
     */
    private fun Preferences.playlists(): List<Playlist> {
        // Once the PLAYLISTS key exists it wins outright, even when it holds an empty array, and
        // the legacy source keys are no longer read.
        this[Keys.PLAYLISTS]?.let { raw ->
            return runCatching {
                // Malformed JSON, or a top level that is not an array, makes the whole list empty.
                // Within a valid array, non-object elements and objects for which fromJson gives
                // null are skipped one by one.
                val array = Json.parseToJsonElement(raw) as JsonArray
                array.mapNotNull { (it as? JsonObject)?.let(Playlist::fromJson) }
            }.getOrElse { emptyList() }
        }
        // valueOf throws on names it does not know, so a missing key and an unrecognised stored
        // name both end up as NONE.
        val legacyType = runCatching { SourceType.valueOf(this[Keys.SOURCE] ?: "NONE") }
            .getOrDefault(SourceType.NONE)
        if (legacyType == SourceType.NONE) return emptyList()
        // The legacy fields become one entry under LEGACY_ID; absent URL or credential keys become
        // empty strings.
        return listOf(
            Playlist(
                id = LEGACY_ID,
                type = legacyType,
                m3uUrl = this[Keys.M3U_URL].orEmpty(),
                epgUrl = this[Keys.EPG_URL].orEmpty(),
                xtServer = this[Keys.XT_SERVER].orEmpty(),
                xtUser = this[Keys.XT_USER].orEmpty(),
                xtPass = this[Keys.XT_PASS].orEmpty(),
            ),
        )
    }

    /**
     * Non-extension entry point to the same conversion, for module code that holds a Preferences
     * object directly.
     */
    internal fun toSettings(p: Preferences) = p.toSettings()

    /**
     * Each absent key maps to a fixed default here, for example refreshHours 12, idleCloseSeconds
     * 60, guideDays 3 and autoUpdateCheck true. Changing a default changes behaviour for every
     * install that never saved that setting.
     */
    private fun Preferences.toSettings() = AppSettings(
        playlists = playlists(),
        startOnBoot = this[Keys.START_ON_BOOT] ?: false,
        startOnWake = this[Keys.START_ON_WAKE] ?: false,
        invertChannelKeys = this[Keys.INVERT_KEYS] ?: false,
        captionsByDefault = this[Keys.CAPTIONS_DEFAULT] ?: false,
        refreshHours = this[Keys.REFRESH_HOURS] ?: 12,
        backAction = runCatching { BackAction.valueOf(this[Keys.BACK_ACTION] ?: "") }
            .getOrDefault(BackAction.ASK_EXIT),
        autoUpdateCheck = this[Keys.AUTO_UPDATE] ?: true,
        preferSoftwareAudio = this[Keys.SOFTWARE_AUDIO] ?: false,
        videoScale = this[Keys.VIDEO_SCALE] ?: 0,
        maxQuality = this[Keys.MAX_QUALITY] ?: 0,
        pipOnLeave = this[Keys.PIP] ?: false,
        idleCloseSeconds = this[Keys.IDLE_CLOSE] ?: 60,
        guideDays = this[Keys.GUIDE_DAYS] ?: 3,
        pinHash = this[Keys.PIN_HASH],
        pinForSettings = this[Keys.PIN_SETTINGS] ?: false,
        network = NetworkSettings(
            dns = this[Keys.DNS] ?: "system",
            dnsCustomUrl = this[Keys.DNS_URL].orEmpty(),
            proxyType = this[Keys.PROXY_TYPE] ?: "none",
            proxyHost = this[Keys.PROXY_HOST].orEmpty(),
            proxyPort = this[Keys.PROXY_PORT] ?: 0,
            proxyUser = this[Keys.PROXY_USER].orEmpty(),
            proxyPass = this[Keys.PROXY_PASS].orEmpty(),
            vpnEnabled = this[Keys.VPN_ON] ?: false,
            vpnConfig = this[Keys.VPN_CONFIG].orEmpty(),
            vpnAllApps = this[Keys.VPN_ALL] ?: false,
            userAgent = this[Keys.USER_AGENT].orEmpty(),
        ),
        storage = StorageSettings(
            type = this[Keys.ST_TYPE] ?: "local",
            removableIndex = this[Keys.ST_REMOVABLE] ?: 0,
            smbHost = this[Keys.SMB_HOST].orEmpty(),
            smbShare = this[Keys.SMB_SHARE].orEmpty(),
            smbPath = this[Keys.SMB_PATH] ?: "Channelbox",
            smbUser = this[Keys.SMB_USER].orEmpty(),
            smbPass = this[Keys.SMB_PASS].orEmpty(),
            smbDomain = this[Keys.SMB_DOMAIN].orEmpty(),
            davUrl = this[Keys.DAV_URL].orEmpty(),
            davUser = this[Keys.DAV_USER].orEmpty(),
            davPass = this[Keys.DAV_PASS].orEmpty(),
        ),
        skippedVersion = this[Keys.SKIPPED_VERSION],
        lastChannelId = this[Keys.LAST_CHANNEL],
        lastRefresh = this[Keys.LAST_REFRESH] ?: 0L,
    )

    /**
     * Read, change and write all happen inside one edit transaction, so concurrent playlist edits
     * are applied one after another and none loses another's change. The list comes from
     * playlists(), so on an install with only legacy keys the first edit stores the legacy entry
     * as JSON under LEGACY_ID.
     */
    private suspend fun editPlaylists(transform: (MutableList<Playlist>) -> Unit) {
        context.dataStore.edit { p ->
            val list = p.playlists().toMutableList()
            transform(list)
            // Runs even when transform changed nothing, such as for an unknown id, so the key is
            // still written and the refresh time still reset.
            p[Keys.PLAYLISTS] = JsonArray(list.map(Playlist::toJson)).toString()
            p[Keys.LAST_REFRESH] = 0L // clear the last refresh time
        }
    }

    /**
     * Matches on id: an existing id is replaced in place and keeps its position, while a new id is
     * appended. Passwords are stored untrimmed here and in the other save methods.
     */
    suspend fun savePlaylist(p: Playlist) = editPlaylists { list ->
        val normalized = p.copy(
            name = p.name.trim(),
            m3uUrl = p.m3uUrl.trim(),
            epgUrl = p.epgUrl.trim(),
            xtServer = p.xtServer.trim(),
            xtUser = p.xtUser.trim(),
        )
        val index = list.indexOfFirst { it.id == p.id }
        if (index >= 0) list[index] = normalized else list += normalized
    }

    /**
     * Removes every entry with this id, duplicates included.
     */
    suspend fun removePlaylist(id: String) = editPlaylists { list ->
        list.removeAll { it.id == id }
    }

    suspend fun setPlaylistEnabled(id: String, on: Boolean) = editPlaylists { list ->
        val index = list.indexOfFirst { it.id == id }
        // Only the first entry with a matching id is changed.
        if (index >= 0) list[index] = list[index].copy(enabled = on)
    }

    /**
     * delta is a relative shift. For [a,b,c], moving a by +1 gives index 0 and target 1; removing
     * gives [b,c], and inserting at 1 gives [b,a,c]. Moving c by +1 gives target 3, which is
     * outside 0..2, so nothing moves.
     */
    suspend fun movePlaylist(id: String, delta: Int) = editPlaylists { list ->
        val index = list.indexOfFirst { it.id == id }
        val target = index + delta
        // The index check is needed because an unknown id gives -1, and -1 plus delta can still
        // land inside the list.
        if (index >= 0 && target in list.indices) {
            val moved = list.removeAt(index)
            list.add(target, moved)
        }
    }

    /**
     * These single-key setters each run their own edit and leave LAST_REFRESH alone, unlike the
     * playlist edits.
     */
    suspend fun setStartOnBoot(on: Boolean) = context.dataStore.edit { it[Keys.START_ON_BOOT] = on }
    suspend fun setStartOnWake(on: Boolean) = context.dataStore.edit { it[Keys.START_ON_WAKE] = on }
    suspend fun setInvertChannelKeys(on: Boolean) = context.dataStore.edit { it[Keys.INVERT_KEYS] = on }
    suspend fun setCaptionsByDefault(on: Boolean) = context.dataStore.edit { it[Keys.CAPTIONS_DEFAULT] = on }
    suspend fun setLastChannel(id: String) = context.dataStore.edit { it[Keys.LAST_CHANNEL] = id }
    suspend fun setRefreshHours(hours: Int) = context.dataStore.edit { it[Keys.REFRESH_HOURS] = hours }
    suspend fun setBackAction(action: BackAction) = context.dataStore.edit { it[Keys.BACK_ACTION] = action.name }
    suspend fun setPreferSoftwareAudio(on: Boolean) = context.dataStore.edit { it[Keys.SOFTWARE_AUDIO] = on }
    suspend fun setVideoScale(scale: Int) = context.dataStore.edit { it[Keys.VIDEO_SCALE] = scale }
    suspend fun setMaxQuality(height: Int) = context.dataStore.edit { it[Keys.MAX_QUALITY] = height }
    suspend fun setPipOnLeave(on: Boolean) = context.dataStore.edit { it[Keys.PIP] = on }
    suspend fun setIdleClose(seconds: Int) = context.dataStore.edit { it[Keys.IDLE_CLOSE] = seconds }
    suspend fun setGuideDays(days: Int) = context.dataStore.edit { it[Keys.GUIDE_DAYS] = days }
    suspend fun setPinHash(hash: String?) = context.dataStore.edit { SetPinHashEdit(hash)(it) }
    suspend fun setPinForSettings(on: Boolean) = context.dataStore.edit { it[Keys.PIN_SETTINGS] = on }
    /**
     * All network fields are written in one edit, so readers never see half of a change. Hosts,
     * user names, the DNS URL and the user agent are trimmed, while passwords and the VPN config
     * are stored verbatim.
     */
    suspend fun saveNetwork(n: NetworkSettings) = context.dataStore.edit { p ->
        p[Keys.DNS] = n.dns
        p[Keys.DNS_URL] = n.dnsCustomUrl.trim()
        p[Keys.PROXY_TYPE] = n.proxyType
        p[Keys.PROXY_HOST] = n.proxyHost.trim()
        p[Keys.PROXY_PORT] = n.proxyPort
        p[Keys.PROXY_USER] = n.proxyUser.trim()
        p[Keys.PROXY_PASS] = n.proxyPass
        p[Keys.VPN_ON] = n.vpnEnabled
        p[Keys.VPN_CONFIG] = n.vpnConfig
        p[Keys.VPN_ALL] = n.vpnAllApps
        p[Keys.USER_AGENT] = n.userAgent.trim()
    }
    /**
     * The "Channelbox" default for smbPath applies only while the key is absent. A path saved as
     * blank is trimmed to an empty string and reads back empty.
     */
    suspend fun saveStorage(st: StorageSettings) = context.dataStore.edit { p ->
        p[Keys.ST_TYPE] = st.type
        p[Keys.ST_REMOVABLE] = st.removableIndex
        p[Keys.SMB_HOST] = st.smbHost.trim()
        p[Keys.SMB_SHARE] = st.smbShare.trim()
        p[Keys.SMB_PATH] = st.smbPath.trim()
        p[Keys.SMB_USER] = st.smbUser.trim()
        p[Keys.SMB_PASS] = st.smbPass
        p[Keys.SMB_DOMAIN] = st.smbDomain.trim()
        p[Keys.DAV_URL] = st.davUrl.trim()
        p[Keys.DAV_USER] = st.davUser.trim()
        p[Keys.DAV_PASS] = st.davPass
    }
    suspend fun setAutoUpdateCheck(on: Boolean) = context.dataStore.edit { it[Keys.AUTO_UPDATE] = on }
    suspend fun setSkippedVersion(version: String?) = context.dataStore.edit {
        // A null argument removes the key, so toSettings reads it back as null again.
        if (version == null) it.remove(Keys.SKIPPED_VERSION) else it[Keys.SKIPPED_VERSION] = version
    }
    suspend fun setLastRefresh(time: Long) = context.dataStore.edit { it[Keys.LAST_REFRESH] = time }

    companion object {
        /** Id of the playlist built from the legacy single-source settings. */
        const val LEGACY_ID = "main"
    }
}
