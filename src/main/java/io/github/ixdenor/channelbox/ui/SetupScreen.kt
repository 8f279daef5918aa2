/*
 * Compose screens for adding or editing one playlist source on a TV and then waiting for its load.
 * SetupScreen holds every field in saveable state seeded from the given Playlist. On save it
 * builds a new Playlist for vm.savePlaylist, then watches refreshState to decide when to call
 * onDone. A PhoneLink runs for as long as the screen is composed; its callback overwrites the
 * fields and raises a flag that triggers the same save path. PhonePanel renders the link's URL as
 * a QR code, and TypeButton and TvTextField are the remote-driven controls for the source type and
 * the text fields.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import io.github.ixdenor.channelbox.data.Playlist
import io.github.ixdenor.channelbox.data.RefreshState
import io.github.ixdenor.channelbox.data.SourceType
import io.github.ixdenor.channelbox.system.PhoneLink
import kotlinx.coroutines.delay

/**
 * Add or edit a single source: name, M3U URL or Xtream Codes login, XMLTV URL. After saving, the screen
 * stays until the load is done, or closes once the load has moved to the background.
 *
 * The same fields can also be filled in from a phone on the same network via [PhoneLink] – there's a
 * QR code on the right.
 */
@Composable
fun SetupScreen(
    playlist: Playlist?,
    firstRun: Boolean,
    refreshState: RefreshState,
    vm: TvViewModel,
    onDone: () -> Unit,
    onNetwork: () -> Unit,
) {
    // The id is remembered across recreation, so a new source keeps one generated id and every
    // save from this screen carries it.
    val id = rememberSaveable { playlist?.id ?: Playlist.newId() }
    // Any stored type other than XTREAM opens as M3U, because only these two choices are offered.
    var type by rememberSaveable {
        mutableStateOf(if (playlist?.type == SourceType.XTREAM) SourceType.XTREAM else SourceType.M3U)
    }
    // Each field starts from the existing playlist, or empty when adding, and survives recreation
    // through rememberSaveable.
    var name by rememberSaveable { mutableStateOf(playlist?.name ?: "") }
    var m3uUrl by rememberSaveable { mutableStateOf(playlist?.m3uUrl ?: "") }
    var xtServer by rememberSaveable { mutableStateOf(playlist?.xtServer ?: "") }
    var xtUser by rememberSaveable { mutableStateOf(playlist?.xtUser ?: "") }
    var xtPass by rememberSaveable { mutableStateOf(playlist?.xtPass ?: "") }
    var epgUrl by rememberSaveable { mutableStateOf(playlist?.epgUrl ?: "") }
    // submitted and sawRunning use plain remember, so after recreation the screen no longer waits
    // to close on its own.
    var submitted by remember { mutableStateOf(false) }
    // Guards against closing on a stale state: refreshState may already be Done from an earlier
    // load when submitted turns true, so onDone waits until a Running state has been seen since
    // this save.
    var sawRunning by remember { mutableStateOf(false) }

    // Stays null when the link could not start, which makes PhonePanel show the network hint
    // instead of a QR code.
    var phoneUrl by remember { mutableStateOf<String?>(null) }
    // Carries a phone submission from the link callback to the save lambda, which is only defined
    // later in composition.
    var fromPhone by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        val link = PhoneLink { f ->
            type = if (f["type"] == "xtream") SourceType.XTREAM else SourceType.M3U
            f["name"]?.takeIf { it.isNotBlank() }?.let { name = it.trim() }
            f["url"]?.let { m3uUrl = it.trim() }
            f["server"]?.let { xtServer = it.trim() }
            f["user"]?.let { xtUser = it.trim() }
            f["pass"]?.let { xtPass = it }
            f["epg"]?.let { epgUrl = it.trim() }
            fromPhone = true
        }
        // A failing start is swallowed here and leaves phoneUrl null. onDispose stops the link
        // once the screen leaves composition.
        phoneUrl = runCatching { link.start() }.getOrNull()
        onDispose { link.stop() }
    }

    // Leave once a submitted load is done or has moved to the background.
    LaunchedEffect(refreshState, submitted) {
        // Before any save, state changes are ignored, so a load running when the screen opens
        // never closes it.
        if (!submitted) return@LaunchedEffect
        // Trace: after saving while the state is still Done, nothing happens.
        // Running(background=false) then sets sawRunning and the screen stays. A later Done calls
        // onDone. Running(background=true) calls onDone at once, and Failed keeps the screen open.
        if (refreshState is RefreshState.Running) sawRunning = true
        if (sawRunning) {
            when (refreshState) {
                is RefreshState.Done -> onDone()
                is RefreshState.Running -> if (refreshState.background) onDone()
                else -> {}
            }
        }
    }

    val focusRequester = remember { FocusRequester() }
    // The short delay gives the first frame time to attach the requester to the M3U button. The
    // catch covers a requestFocus call made before that attachment.
    LaunchedEffect(Unit) {
        delay(50)
        try { focusRequester.requestFocus() } catch (_: Throwable) {}
    }

    // Only a load started from this screen counts: while busy, saving is blocked and the button
    // reads "Loading…".
    val busy = submitted && refreshState is RefreshState.Running
    Row(
        modifier = Modifier.fillMaxSize().background(Palette.background),
        verticalAlignment = Alignment.Top,
    ) {
        // The form takes all width left over by the fixed-width PhonePanel, and it scrolls so that
        // lower fields stay reachable.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 40.dp, vertical = 24.dp),
        ) {
            // The title has three cases: first run, adding a new source, or editing one by its
            // display name.
            Text(
                if (firstRun) "Set up your TV service"
                else if (playlist == null) "Add a playlist"
                else "Edit ${playlist.displayName}",
                color = Palette.text,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (firstRun)
                    "Enter the details from your IPTV provider. Channelbox doesn't come with any channels. " +
                        "You can add more playlists later in Settings."
                else
                    "Channels from all your playlists are shown together, and each playlist also gets its own entry in the groups menu.",
                color = Palette.textDim,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(16.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only the M3U button gets the screen's initial focus requester, so focus starts
                // there even when the source is Xtream.
                TypeButton("Playlist link (M3U)", type == SourceType.M3U, Modifier.focusRequester(focusRequester)) {
                    type = SourceType.M3U
                }
                TypeButton("Xtream Codes login", type == SourceType.XTREAM) { type = SourceType.XTREAM }
            }
            Spacer(Modifier.height(16.dp))

            Column(modifier = Modifier.widthIn(max = 620.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TvTextField(
                    label = "Name – optional, e.g. \"Sports\" or the provider's name",
                    value = name, onValueChange = { name = it },
                )
                // Only the current type's fields are shown. The hidden type's values are kept and
                // are still passed into the Playlist on save.
                if (type == SourceType.M3U) {
                    TvTextField(
                        label = "Playlist URL", value = m3uUrl, onValueChange = { m3uUrl = it },
                        keyboardType = KeyboardType.Uri,
                    )
                } else {
                    TvTextField(
                        label = "Server (e.g. http://example.com:8080)", value = xtServer,
                        onValueChange = { xtServer = it },
                        keyboardType = KeyboardType.Uri,
                    )
                    TvTextField(label = "Username", value = xtUser, onValueChange = { xtUser = it })
                    TvTextField(label = "Password", value = xtPass, onValueChange = { xtPass = it }, password = true)
                }
                TvTextField(
                    label = "TV guide (XMLTV) URL – optional, leave empty to use the provider's",
                    value = epgUrl, onValueChange = { epgUrl = it },
                    keyboardType = KeyboardType.Uri,
                )
            }

            Spacer(Modifier.height(18.dp))
            // Example: for M3U with m3uUrl "  ", valid is false. For Xtream, server and user must
            // be non-blank, while the password may be empty. The whole check is false while busy.
            val valid = !busy && if (type == SourceType.M3U) m3uUrl.isNotBlank()
            else xtServer.isNotBlank() && xtUser.isNotBlank()
            // Rebuilt on each composition, so it reads the current field values. It rechecks valid
            // itself, so the tap modifier and the phone path cannot save an invalid entry. It
            // resets sawRunning so that closing waits for this load's own Running state.
            val save = {
                if (valid) {
                    submitted = true
                    sawRunning = false
                    vm.savePlaylist(
                        Playlist(
                            id = id,
                            name = name,
                            type = type,
                            m3uUrl = m3uUrl,
                            epgUrl = epgUrl,
                            xtServer = xtServer,
                            xtUser = xtUser,
                            xtPass = xtPass,
                            enabled = playlist?.enabled ?: true,
                            // The UI doesn't offer this; keep whatever the source already had.
                            includeVod = playlist?.includeVod ?: true,
                        ),
                    )
                }
            }
            // Data sent from the phone is saved right away.
            LaunchedEffect(fromPhone) {
                // The flag is cleared before saving, so the next phone submission sets it true
                // again and relaunches this effect. If the phone data fails valid, the fields are
                // filled but nothing is saved.
                if (fromPhone) {
                    fromPhone = false
                    save()
                }
            }
            // onClick and the tap modifier both run save. The enabled flag follows the same valid
            // value that save checks.
            Button(
                onClick = save,
                modifier = Modifier.tap(onClick = save),
                enabled = valid,
            ) {
                Text(if (busy) "Loading…" else if (playlist == null) "Add and load channels" else "Save and reload")
            }
            Spacer(Modifier.height(12.dp))
            // A Running message shows for any load, but a Failed message shows only after this
            // screen has submitted, so an older failure is hidden on open.
            when (refreshState) {
                is RefreshState.Running -> Text(refreshState.message, color = Palette.textDim, fontSize = 14.sp)
                is RefreshState.Failed -> if (submitted) Text(refreshState.message, color = Palette.error, fontSize = 14.sp)
                else -> {}
            }
            Spacer(Modifier.height(20.dp))
            // After a failed save from this screen, the hint is rewritten as troubleshooting
            // advice and drawn in the brighter text colour.
            val stuck = submitted && refreshState is RefreshState.Failed
            Text(
                if (stuck)
                    "Works in other apps or on other networks? Your internet provider may be blocking it – try another DNS, a proxy or a VPN, then save again."
                else
                    "Internet provider blocking IPTV? Set up DNS, a proxy, a VPN or the user agent first.",
                color = if (stuck) Palette.text else Palette.textDim,
                fontSize = 13.sp,
                modifier = Modifier.widthIn(max = 620.dp),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onNetwork, modifier = Modifier.tap(onClick = onNetwork)) {
                Text("Network setup (DNS / proxy / VPN)")
            }
        }

        // The panel sits to the right of the form and gets null while the phone link is
        // unavailable.
        PhonePanel(url = phoneUrl)
    }
}

/** QR code and link for filling in the source on a phone. */
@Composable
private fun PhonePanel(url: String?) {
    // The fixed 320 dp width is what the form's weight(1f) column leaves room for.
    Column(
        modifier = Modifier
            .width(320.dp)
            .fillMaxHeight()
            .background(Color(0xFF111821))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        AppIcon(AppIcons.phone, Palette.text, 28.dp)
        Spacer(Modifier.height(8.dp))
        Text("Use your phone", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // A null url means the link did not start, so no QR code or address is shown.
        if (url == null) {
            Text(
                "Connect this box to your home Wi-Fi or network to type the playlist on your phone instead.",
                color = Palette.textDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            Text(
                "Scan with your phone's camera and type the link there – much easier than with the remote.",
                color = Palette.textDim,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // The QR bitmap is rebuilt only when the url changes. FilterQuality.None keeps its
            // modules sharp edged when scaled up to 220 dp.
            val qr = remember(url) { PhoneLink.qrCode(url).asImageBitmap() }
            Image(
                bitmap = qr,
                contentDescription = "QR code",
                filterQuality = FilterQuality.None,
                modifier = Modifier.size(220.dp).clip(RoundedCornerShape(6.dp)),
            )
            Spacer(Modifier.height(12.dp))
            Text("or open", color = Palette.textDim, fontSize = 12.sp)
            Text(url, color = Palette.text, fontSize = 13.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text(
                "Your phone must be on the same Wi-Fi. The page only works while this screen is open.",
                color = Palette.textDim,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun TypeButton(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The selected type is drawn as a filled button and the other as an outlined one. Picking a type
    // swaps the focused button for the other kind, so the new one takes the focus over.
    val focus = remember { FocusRequester() }
    // picked separates a change made through this button from one made elsewhere, such as the
    // phone link. Only a pick by the user pulls focus onto the newly selected button.
    var picked by remember { mutableStateOf(false) }
    val pick = { picked = true; onClick() }
    LaunchedEffect(selected) {
        // This runs on every change of selected, including the other button being deselected, and
        // it always clears picked. Example: a phone fill switching to Xtream flips selected with
        // picked false, so focus is not moved.
        if (selected && picked) runCatching { focus.requestFocus() }
        picked = false
    }
    // The same modifier, including the requester, goes on both button variants, so the requester
    // stays attached when the button swaps kind.
    val m = modifier.focusRequester(focus).tap(onClick = pick)
    if (selected) Button(onClick = pick, modifier = m) { Text(label) }
    else OutlinedButton(onClick = pick, modifier = m) { Text(label) }
}

@Composable
fun TvTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    /** 1 for single-line fields; more for wrapping text. */
    lines: Int = 1,
    modifier: Modifier = Modifier,
) {
    // Updated by onFocusChanged and read by the border, which turns accent coloured while the
    // field is focused.
    var focused by remember { mutableStateOf(false) }
    // The caller's modifier goes onto the inner text field, not this column, which always fills
    // the width.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = Palette.textDim, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        // With lines = 1 the field is single-line with larger text. password replaces the keyboard
        // type with Password and masks the shown characters.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = lines == 1,
            maxLines = lines,
            // Multi-line fields start at their full height.
            minLines = lines,
            textStyle = TextStyle(color = Color.White, fontSize = if (lines == 1) 16.sp else 12.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else keyboardType,
                // Single-line fields move on to the next field; wrapping fields keep the default action.
                imeAction = if (lines == 1) ImeAction.Next else ImeAction.Default,
            ),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(Color.White),
            // The border shows which field has focus.
            modifier = modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .border(2.dp, if (focused) Palette.accent else Color(0xFF2E3946), RoundedCornerShape(6.dp))
                .background(Palette.surface, RoundedCornerShape(6.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}
