/*
 * Copies a StorageSettings into the edited preferences, one key per property, covering storage
 * type, removable-volume index, SMB and WebDAV details.
 */
package io.github.ixdenor.channelbox.data

import androidx.datastore.preferences.core.MutablePreferences

// Persist the storage settings; free-text endpoints and user names are trimmed before they are stored.
internal fun MutablePreferences.writeStorageSettings(st: StorageSettings) {
    this[SettingsStore.Keys.ST_TYPE] = st.type
    this[SettingsStore.Keys.ST_REMOVABLE] = st.removableIndex
    this[SettingsStore.Keys.SMB_HOST] = st.smbHost.trim()
    // Whitespace goes first, then leading and trailing slashes or backslashes, so " /media/ "
    // becomes "media".
    this[SettingsStore.Keys.SMB_SHARE] = st.smbShare.trim().trim('/', '\\')
    this[SettingsStore.Keys.SMB_PATH] = st.smbPath.trim().trim('/', '\\')
    this[SettingsStore.Keys.SMB_USER] = st.smbUser.trim()
    this[SettingsStore.Keys.SMB_PASS] = st.smbPass
    this[SettingsStore.Keys.SMB_DOMAIN] = st.smbDomain.trim()
    this[SettingsStore.Keys.DAV_URL] = st.davUrl.trim().trimEnd('/')
    this[SettingsStore.Keys.DAV_USER] = st.davUser.trim()
    this[SettingsStore.Keys.DAV_PASS] = st.davPass
}
