/*
 * Renders the settings screen as two scrolling columns: a list of categories whose focus alone
 * switches the right-hand column, and that column's rows, which either act at once, flip a
 * boolean, open a one-value sub-page, or hand a typed value to the shared textInput holder. The
 * category, open sub-page and chosen playlist id are remembered state; clicks set them or call the
 * view model, and the collected flows repaint the subtitles. Choice sub-pages write through the
 * view model and drop back to the category, while the network pages save through saveNetwork and
 * stay open. Focus is placed by one LaunchedEffect using two requesters, one on the selected
 * category and one on whichever row is built first.
 */
package io.github.ixdenor.channelbox.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import io.github.ixdenor.channelbox.data.BackAction
import io.github.ixdenor.channelbox.data.DNS_LABELS
import io.github.ixdenor.channelbox.data.NetworkSettings
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.REFRESH_CHOICES
import io.github.ixdenor.channelbox.data.RefreshState
import io.github.ixdenor.channelbox.system.VpnManager
import kotlinx.coroutines.launch

/**
 * Guide days offered on the GUIDE_DAYS page; each is shown as "N days" and the one equal to
 * guideDays is ticked.
 */
private val GUIDE_DAY_CHOICES = listOf(1, 2, 3, 5, 7)
/**
 * Heights passed to qualityLabel; 0 is the no-limit choice, so it reads "Best available" while
 * 1080 reads "Up to 1080p".
 */
private val QUALITY_CHOICES = listOf(0, 2160, 1080, 720, 480)
/**
 * Seconds for the idle close page; 0 reads "Never" and 120 reads "After 2 min" through idleLabel.
 */
private val IDLE_CHOICES = listOf(0, 30, 60, 120, 300)
/**
 * Pairs of stored proxy type and label; "none" is also the value the NETWORK row and the PROXY
 * page test to hide host and port.
 */
private val PROXY_TYPES = listOf("none" to "No proxy", "http" to "HTTP", "socks5" to "SOCKS5")

/**
 * Zero or a negative count gives "Never"; 6 gives "Every 6 hours".
 */
private fun hoursLabel(hours: Int) = if (hours <= 0) "Never" else "Every $hours hours"
private fun qualityLabel(height: Int) = if (height <= 0) "Best available" else "Up to ${height}p"
/**
 * Under a minute is shown in seconds, otherwise in whole minutes by integer division, so 45 gives
 * "After 45 seconds" and 90 gives "After 1 min".
 */
private fun idleLabel(seconds: Int) = when {
    seconds <= 0 -> "Never"
    seconds < 60 -> "After $seconds seconds"
    else -> "After ${seconds / 60} min"
}
private fun onOff(on: Boolean) = if (on) "On" else "Off"

/**
 * Settings: the categories on the left, the chosen one's rows on the right; a row may open a
 * sub-page ([Page]). Values typed in one go open [textInput]; a playlist is added or edited on the
 * setup screen through [onEditPlaylist].
 */
@Composable
internal fun SettingsScreen(
    vm: TvViewModel,
    textInput: MutableState<TextInput?>,
    onEditPlaylist: (Playlist?) -> Unit,
) {
    // Nothing is drawn until settings have loaded; while the flow holds null the composable
    // returns early.
    val s = vm.settings.collectAsState().value ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Decided once by remember, so the starting category follows hasSource only at first
    // composition: SOURCE when a source exists, otherwise NETWORK.
    var category by remember { mutableStateOf(if (s.hasSource) SettingsCategory.SOURCE else SettingsCategory.NETWORK) }
    var page by remember { mutableStateOf<Page?>(null) }
    var playlistId by remember { mutableStateOf<String?>(null) }
    val categoryFocus = remember { FocusRequester() }
    val firstRow = remember { FocusRequester() }
    // A plain array in remember keeps the flag across recompositions without causing one; it is
    // false only for the first focus request.
    val opened = remember { booleanArrayOf(false) }
    // Back is taken here only on a sub-page, where it returns to the category rows; on the
    // category level it stays with outer handlers.
    BackHandler(enabled = page != null) { page = null }
    // Keyed on the page and on whether a typed-value dialog is open, so it runs again on every
    // page change and when textInput goes back to null.
    LaunchedEffect(page, textInput.value == null) {
        // The screen opens on its categories; a sub-page, or the way back from one or from a typed value, on its first row.
        if (textInput.value != null) return@LaunchedEffect
        // If no row attached firstRow, requestFocusOnAppear swallows the failure, so an empty page
        // leaves focus where it was.
        if (opened[0]) firstRow.requestFocusOnAppear() else categoryFocus.requestFocusOnAppear()
        opened[0] = true
    }

    val refresh by vm.refreshState.collectAsState()
    val errors by vm.playlistErrors.collectAsState()
    val counts by vm.playlistCounts.collectAsState()
    val update by vm.update.collectAsState()
    val vpn by vm.vpnState.collectAsState()
    val locked by vm.lockedItems.collectAsState()
    val hidden by vm.hiddenItems.collectAsState()
    val net = s.network
    val storage = s.storage
    // Shows the ellipsis until describeStorage returns; a changed storage value restarts the
    // producer.
    val storagePlace by produceState("…", storage) { value = vm.describeStorage(storage) }

    // Saves nothing itself; it stores the save callback in textInput, and the LaunchedEffect above
    // skips focusing while that holder is non-null.
    fun edit(title: String, initial: String, hint: String = "", numeric: Boolean = false, save: (String) -> Unit) {
        textInput.value = TextInput(title, initial, hint, numeric, save)
    }
    // The settings are saved first, then the new value is checked for needing a restart, which
    // only adds a toast.
    fun saveNetwork(n: NetworkSettings) {
        vm.saveNetwork(n)
        if (vm.networkNeedsRestart(n)) vm.showToast("Restart Channelbox for this to take effect")
    }

    Row(Modifier.fillMaxSize().background(Palette.background).padding(start = 40.dp, top = 28.dp, end = 40.dp)) {
        Column(Modifier.width(300.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
            Text("Settings", color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            // Each category row also previews itself: gaining focus selects it and closes any
            // sub-page, while a click does the same for pointer input.
            SettingsCategory.entries.forEach { c ->
                SettingRow(
                    c.title, c.blurb,
                    (if (c == category) Modifier.focusRequester(categoryFocus) else Modifier)
                        .onFocusChanged { if (it.isFocused && category != c) { category = c; page = null } }
                        // Right enters the rows at the first one, not at the nearest.
                        .focusProperties { right = firstRow },
                ) {
                    category = c
                    page = null
                }
            }
        }
        Spacer(Modifier.width(32.dp))
        // Takes all width left after the 300 dp category column and the 32 dp gap.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
            Text(page?.title ?: category.title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // The category blurb gives way to a back hint whenever a sub-page is open.
            Text(if (page == null) category.blurb else "Back to return", color = Palette.textDim, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            // The first row built takes the row focus.
            var focusTaken = false
            // focusTaken is reset on every recomposition of this column, so exactly the first row
            // calling first() in the current branch gets firstRow; rows built without first()
            // never take it.
            fun Modifier.first(): Modifier = if (!focusTaken) { focusTaken = true; focusRequester(firstRow) } else this

            when (page) {
                null -> when (category) {
                    SettingsCategory.SOURCE -> {
                        // An error for a playlist replaces its count line; with no error and no
                        // count yet it reads "0 channels · " plus the summary.
                        s.playlists.forEach { p ->
                            SettingRow(
                                p.displayName + if (p.enabled) "" else " (off)",
                                errors[p.id] ?: "${counts[p.id] ?: 0} channels  ·  ${p.summary}", Modifier.first(),
                            ) { playlistId = p.id; page = Page.PLAYLIST }
                        }
                        // Passing null asks the setup screen for a new playlist rather than an
                        // edit.
                        SettingRow("Add a playlist", "M3U link or Xtream Codes login", Modifier.first()) { onEditPlaylist(null) }
                        // The subtitle follows refreshState, so a running reload shows its
                        // progress message in place.
                        SettingRow("Reload now", when (val r = refresh) {
                            is RefreshState.Running -> r.message
                            is RefreshState.Done -> "${r.channels} channels, ${r.programmes} programmes"
                            is RefreshState.Failed -> r.message
                            RefreshState.Idle -> "Channels and guide"
                        }, Modifier.first()) { vm.refreshNow() }
                        SettingRow(Page.REFRESH.title, hoursLabel(s.refreshHours), Modifier.first()) { page = Page.REFRESH }
                        SettingRow(Page.GUIDE_DAYS.title, "${s.guideDays} days", Modifier.first()) { page = Page.GUIDE_DAYS }
                        SettingRow("Clear saved data", "Channels, guide and library are loaded again", Modifier.first()) { vm.clearSavedData() }
                    }
                    SettingsCategory.PLAYBACK -> {
                        // getOrElse falls back to the first label when videoScale is outside the
                        // list, for example -1.
                        SettingRow(Page.SCALE.title, SCALE_LABELS.getOrElse(s.videoScale) { SCALE_LABELS[0] }, Modifier.first()) { page = Page.SCALE }
                        SettingRow(Page.QUALITY.title, qualityLabel(s.maxQuality), Modifier.first()) { page = Page.QUALITY }
                        SettingRow("Subtitles on by default", onOff(s.captionsByDefault), Modifier.first()) { vm.setCaptionsByDefault(!s.captionsByDefault) }
                        SettingRow("Swap channel up and down", onOff(s.invertChannelKeys), Modifier.first()) { vm.setInvertChannelKeys(!s.invertChannelKeys) }
                        SettingRow("Software audio decoding", onOff(s.preferSoftwareAudio), Modifier.first()) { vm.setPreferSoftwareAudio(!s.preferSoftwareAudio) }
                        SettingRow("Small window on Home (picture-in-picture)", onOff(s.pipOnLeave), Modifier.first()) { vm.setPipOnLeave(!s.pipOnLeave) }
                    }
                    SettingsCategory.NETWORK -> {
                        SettingRow(Page.VPN.title, when (val v = vpn) {
                            VpnManager.State.On -> "Connected"
                            VpnManager.State.Connecting -> "Connecting…"
                            is VpnManager.State.Failed -> v.message
                            VpnManager.State.Off -> onOff(net.vpnEnabled)
                        }, Modifier.first()) { page = Page.VPN }
                        SettingRow(Page.PROXY.title, if (net.proxyType == "none") "Off" else "${net.proxyHost}:${net.proxyPort}", Modifier.first()) { page = Page.PROXY }
                        // A dns key with no label is shown as the raw key.
                        SettingRow(Page.DNS.title, DNS_LABELS[net.dns] ?: net.dns, Modifier.first()) { page = Page.DNS }
                        // A blank user agent means the built-in one, shown by its default name.
                        SettingRow(Page.USER_AGENT.title, net.userAgent.ifBlank { "Channelbox" }, Modifier.first()) { page = Page.USER_AGENT }
                    }
                    SettingsCategory.RECORDINGS -> {
                        SettingRow(Page.STORAGE.title, storagePlace, Modifier.first()) { page = Page.STORAGE }
                        SettingRow(Page.SMB.title, storage.smbHost.ifBlank { "Not set up" }, Modifier.first()) { page = Page.SMB }
                        SettingRow(Page.WEBDAV.title, storage.davUrl.ifBlank { "Not set up" }, Modifier.first()) { page = Page.WEBDAV }
                    }
                    SettingsCategory.STARTUP -> {
                        SettingRow("Start with the box", onOff(s.startOnBoot), Modifier.first()) { vm.setStartOnBoot(!s.startOnBoot) }
                        SettingRow("Come back when the TV wakes", onOff(s.startOnWake), Modifier.first()) { vm.setStartOnWake(!s.startOnWake) }
                        SettingRow(Page.BACK.title, s.backAction.label, Modifier.first()) { page = Page.BACK }
                        SettingRow(Page.IDLE.title, idleLabel(s.idleCloseSeconds), Modifier.first()) { page = Page.IDLE }
                    }
                    SettingsCategory.PARENTAL -> {
                        // Without a PIN only the set row appears; the other PIN rows need one to
                        // exist.
                        if (!vm.hasPin) SettingRow("Set a PIN", "Needed to lock channels and groups", Modifier.first()) { vm.changePin() }
                        else {
                            SettingRow("Change the PIN", null, Modifier.first()) { vm.changePin() }
                            SettingRow("Remove the PIN", null, Modifier.first()) { vm.removePin() }
                            SettingRow("Settings need the PIN", onOff(s.pinForSettings), Modifier.first()) { vm.setPinForSettings(!s.pinForSettings) }
                            SettingRow("Lock now", "Ask for the PIN again", Modifier.first()) { vm.lockNow() }
                        }
                        // Each locked and each hidden item gets its own row, and a click undoes
                        // that one item.
                        locked.forEach { SettingRow(it.label, "Locked – OK to unlock", Modifier.first()) { vm.unlockItem(it) } }
                        hidden.forEach { SettingRow(it.label, "Hidden – OK to show again", Modifier.first()) { vm.showAgain(it) } }
                        SettingRow("Undo channel and group changes", "Names, numbers, order and hiding", Modifier.first()) { vm.resetEdits() }
                    }
                    SettingsCategory.UPDATES -> {
                        SettingRow("Check for updates", when (val u = update) {
                            TvViewModel.UpdateState.Checking -> "Checking…"
                            TvViewModel.UpdateState.UpToDate -> "Channelbox is up to date"
                            is TvViewModel.UpdateState.Available -> "${u.release.version} is available"
                            is TvViewModel.UpdateState.Downloading -> "Downloading… ${u.percent}%"
                            is TvViewModel.UpdateState.Failed -> u.message
                            // Idle shows the installed version rather than a status.
                            TvViewModel.UpdateState.Idle -> "Version ${vm.getAppVersion()}"
                        }, Modifier.first()) { vm.checkForUpdates(manual = true) }
                        SettingRow("Check automatically", onOff(s.autoUpdateCheck), Modifier.first()) { vm.setAutoUpdateCheck(!s.autoUpdateCheck) }
                    }
                    SettingsCategory.ABOUT -> {
                        // Read once while the ABOUT branch stays composed.
                        val widevine = remember { vm.widevineLevel() }
                        // These rows only show information; the click does nothing but they can
                        // still take focus.
                        SettingRow("Version", vm.getAppVersion(), Modifier.first()) {}
                        SettingRow("Widevine security level", widevine, Modifier.first()) {}
                        SettingRow("Recordings folder", vm.getRecordingsFolder().path, Modifier.first()) {}
                    }
                }
                // If the playlist id no longer matches any playlist, the page draws no rows and
                // firstRow stays unattached.
                Page.PLAYLIST -> s.playlists.firstOrNull { it.id == playlistId }?.let { p ->
                    SettingRow("Edit", p.summary, Modifier.first()) { onEditPlaylist(p) }
                    SettingRow("Use this playlist", onOff(p.enabled), Modifier.first()) { vm.setPlaylistEnabled(p.id, !p.enabled) }
                    // The move delta is -1 for up and 1 for down.
                    SettingRow("Move up", null, Modifier.first()) { vm.movePlaylist(p.id, -1) }
                    SettingRow("Move down", null, Modifier.first()) { vm.movePlaylist(p.id, 1) }
                    // Closes the page after removal so it does not stay on a playlist that no
                    // longer exists.
                    SettingRow("Remove", "Its channels, guide and library go too", Modifier.first()) {
                        vm.removePlaylist(p.id)
                        page = null
                    }
                }
                // Choice pages tick the entry equal to the saved value, and a click saves it and
                // returns to the category.
                Page.REFRESH -> REFRESH_CHOICES.forEach { h ->
                    SettingRow(hoursLabel(h), null, Modifier.first(), h == s.refreshHours) { vm.setRefreshHours(h); page = null }
                }
                Page.GUIDE_DAYS -> GUIDE_DAY_CHOICES.forEach { d ->
                    SettingRow("$d days", null, Modifier.first(), d == s.guideDays) { vm.setGuideDays(d); page = null }
                }
                Page.SCALE -> SCALE_LABELS.forEachIndexed { i, label ->
                    SettingRow(label, null, Modifier.first(), i == s.videoScale) { vm.setVideoScale(i); page = null }
                }
                Page.QUALITY -> QUALITY_CHOICES.forEach { h ->
                    SettingRow(qualityLabel(h), null, Modifier.first(), h == s.maxQuality) { vm.setMaxQuality(h); page = null }
                }
                Page.BACK -> BackAction.entries.forEach { a ->
                    SettingRow(a.label, null, Modifier.first(), a == s.backAction) { vm.setBackAction(a); page = null }
                }
                Page.IDLE -> IDLE_CHOICES.forEach { sec ->
                    SettingRow(idleLabel(sec), null, Modifier.first(), sec == s.idleCloseSeconds) { vm.setIdleClose(sec); page = null }
                }
                // Custom DNS opens text entry prefilled with the saved address and writes the key
                // and trimmed address together only when the text is saved; any other key is saved
                // at once.
                Page.DNS -> DNS_LABELS.forEach { (key, label) ->
                    SettingRow(label, if (key == "custom") net.dnsCustomUrl.ifBlank { null } else null, Modifier.first(), key == net.dns) {
                        if (key == "custom") edit(label, net.dnsCustomUrl, "A DNS-over-HTTPS address") {
                            saveNetwork(net.copy(dns = key, dnsCustomUrl = it.trim()))
                        } else saveNetwork(net.copy(dns = key))
                    }
                }
                Page.USER_AGENT -> {
                    // Choosing the default stores an empty string, which is what marks it selected
                    // and makes the NETWORK row show the default name.
                    SettingRow("Channelbox", null, Modifier.first(), net.userAgent.isBlank()) { saveNetwork(net.copy(userAgent = "")) }
                    SettingRow("Custom", net.userAgent.ifBlank { null }, Modifier.first(), net.userAgent.isNotBlank()) {
                        edit(Page.USER_AGENT.title, net.userAgent, "Sent to your TV service with every request") {
                            saveNetwork(net.copy(userAgent = it.trim()))
                        }
                    }
                }
                Page.PROXY -> {
                    PROXY_TYPES.forEach { (type, label) ->
                        SettingRow(label, null, Modifier.first(), type == net.proxyType) { saveNetwork(net.copy(proxyType = type)) }
                    }
                    // Host, port, user and password rows appear only once a proxy type other than
                    // "none" is chosen.
                    if (net.proxyType != "none") {
                        SettingRow("Host", net.proxyHost, Modifier.first()) { edit("Proxy host", net.proxyHost) { saveNetwork(net.copy(proxyHost = it.trim())) } }
                        // A port of 0 or less shows as empty; input that is not a number is saved
                        // as 0, so "abc" leaves the field blank again.
                        SettingRow("Port", net.proxyPort.takeIf { it > 0 }?.toString() ?: "", Modifier.first()) {
                            edit("Proxy port", net.proxyPort.takeIf { it > 0 }?.toString() ?: "", numeric = true) {
                                saveNetwork(net.copy(proxyPort = it.toIntOrNull() ?: 0))
                            }
                        }
                        SettingRow("User", net.proxyUser.ifBlank { "None" }, Modifier.first()) { edit("Proxy user", net.proxyUser) { saveNetwork(net.copy(proxyUser = it.trim())) } }
                        // The password is masked in the row and saved exactly as typed, without
                        // trimming.
                        SettingRow("Password", if (net.proxyPass.isBlank()) "None" else "••••", Modifier.first()) { edit("Proxy password", net.proxyPass) { saveNetwork(net.copy(proxyPass = it)) } }
                    }
                }
                Page.VPN -> {
                    // The editor text starts from the saved config when the page opens and is not
                    // reset by later saves; it stays local until Save the config.
                    val config = remember { mutableStateOf(net.vpnConfig) }
                    val link = remember { mutableStateOf("") }
                    SettingRow("VPN", onOff(net.vpnEnabled), Modifier.first()) {
                        // Android asks once for permission to run a VPN.
                        val ask = if (net.vpnEnabled) null else VpnManager.permissionIntent(ctx)
                        // When turning on needs permission, the click only starts the permission
                        // activity and leaves the setting unchanged; with no activity found
                        // nothing happens.
                        if (ask != null) ctx.findActivity()?.startActivity(ask) else vm.setVpnEnabled(!net.vpnEnabled)
                    }
                    SettingRow("Whole device", if (net.vpnAllApps) "Every app goes through the VPN" else "Only Channelbox", Modifier.first()) {
                        // Flipping the app scope saves it with the stored config, not with unsaved
                        // text in the editor.
                        vm.saveVpnConfig(net.vpnConfig, !net.vpnAllApps)
                    }
                    TvTextField("WireGuard config", config.value, { config.value = it }, lines = 6)
                    SettingRow("Save the config", null) {
                        // A non-null result of saveVpnConfig is shown as the toast; a null result
                        // shows "Saved".
                        vm.saveVpnConfig(config.value, net.vpnAllApps)?.let { subPageToast(ctx, it) } ?: subPageToast(ctx, "Saved")
                    }
                    TvTextField("Or load it from a link", link.value, { link.value = it }, keyboardType = KeyboardType.Uri)
                    // The fetch runs in the screen's coroutine scope, so leaving the screen
                    // cancels it.
                    SettingRow("Load", null) { scope.launch { subPageFetchFrom(vm, link, config, ctx) } }
                }
                Page.STORAGE -> {
                    // Local and removable choices save and close; removable drives are indexed
                    // from 0 but labelled from 1, and none are listed when the count is 0.
                    SettingRow("This device", null, Modifier.first(), storage.type == "local") { vm.saveStorage(storage.copy(type = "local")); page = null }
                    repeat(vm.removableDrives()) { i ->
                        SettingRow("USB drive or SD card ${i + 1}", null, Modifier.first(), storage.type == "removable" && storage.removableIndex == i) {
                            vm.saveStorage(storage.copy(type = "removable", removableIndex = i)); page = null
                        }
                    }
                    // SMB and WebDAV only open their pages here; the tick shows the current type,
                    // and saving happens on those pages.
                    SettingRow(Page.SMB.title, null, Modifier.first(), storage.type == "smb") { page = Page.SMB }
                    SettingRow(Page.WEBDAV.title, null, Modifier.first(), storage.type == "webdav") { page = Page.WEBDAV }
                }
                Page.SMB -> {
                    // Fields start from the saved storage; edits are kept in these states and
                    // reach storage only through Save, while Test uses their current values.
                    val host = remember { mutableStateOf(storage.smbHost) }
                    val share = remember { mutableStateOf(storage.smbShare) }
                    val path = remember { mutableStateOf(storage.smbPath) }
                    val user = remember { mutableStateOf(storage.smbUser) }
                    val pass = remember { mutableStateOf(storage.smbPass) }
                    val domain = remember { mutableStateOf(storage.smbDomain) }
                    TvTextField("Server (host or host:port)", host.value, { host.value = it }, modifier = Modifier.first())
                    TvTextField("Share", share.value, { share.value = it })
                    TvTextField("Folder", path.value, { path.value = it })
                    TvTextField("User", user.value, { user.value = it })
                    TvTextField("Password", pass.value, { pass.value = it }, password = true)
                    TvTextField("Domain (usually empty)", domain.value, { domain.value = it })
                    SettingRow("Test", null, onClick = subPageTestSmbClick(scope, vm, storage, host, share, path, user, pass, domain, ctx))
                    SettingRow("Save", "Record to this share") {
                        // Saving also switches the recording target to SMB; the folder loses
                        // leading and trailing slashes and spaces, so "/rec/tv/ " becomes
                        // "rec/tv".
                        vm.saveStorage(storage.copy(
                            type = "smb", smbHost = host.value.trim(), smbShare = share.value.trim(),
                            smbPath = path.value.trim('/', ' '), smbUser = user.value.trim(),
                            smbPass = pass.value.trim(), smbDomain = domain.value.trim(),
                        ))
                        page = null
                    }
                }
                Page.WEBDAV -> {
                    val url = remember { mutableStateOf(storage.davUrl) }
                    val user = remember { mutableStateOf(storage.davUser) }
                    val pass = remember { mutableStateOf(storage.davPass) }
                    TvTextField("Folder address", url.value, { url.value = it }, keyboardType = KeyboardType.Uri, modifier = Modifier.first())
                    TvTextField("User", user.value, { user.value = it })
                    TvTextField("Password", pass.value, { pass.value = it }, password = true)
                    SettingRow("Test", null, onClick = subPageTestWebdavClick(scope, vm, storage, url, user, pass, ctx))
                    SettingRow("Save", "Record to this folder") {
                        // As with SMB, saving makes WebDAV the target and trims every field, the
                        // password included.
                        vm.saveStorage(storage.copy(
                            type = "webdav", davUrl = url.value.trim(), davUser = user.value.trim(), davPass = pass.value.trim(),
                        ))
                        page = null
                    }
                }
            }
            // Leaves room below the last row so it can scroll clear of the screen edge.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/** One settings row: a title and its current value; [selected] marks the chosen option. */
@Composable
private fun SettingRow(
    title: String,
    value: String?,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Tracked here only to pick the subtitle colour that reads on the focused background.
    var focused by remember { mutableStateOf(false) }
    // The selected colour applies only at rest; focus and press colours override it, and
    // focusedScale of 1 keeps rows from growing on focus.
    Surface(
        onClick = onClick,
        modifier = modifier.padding(vertical = 3.dp).fillMaxWidth().onFocusChanged { focused = it.isFocused }
            .tap(onClick = onClick),
        shape = ClickableSurfaceDefaults.shape(Rows.Shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Palette.accentDeep else Rows.Rest,
            contentColor = Palette.text,
            focusedContainerColor = Rows.Focus,
            focusedContentColor = Rows.OnFocus,
            pressedContainerColor = Rows.Pressed,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 11.dp)) {
            // Selection is shown both by the tint and by a check mark before the title.
            Text((if (selected) "✓  " else "") + title, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // A null or empty value leaves a one-line row with just the title.
            if (!value.isNullOrEmpty()) {
                Text(value, color = if (focused) Rows.OnFocusDim else Palette.textDim, fontSize = 13.sp, maxLines = 2)
            }
        }
    }
}
