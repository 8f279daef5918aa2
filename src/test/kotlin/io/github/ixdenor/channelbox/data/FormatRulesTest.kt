/*
 * Checks the pure parsing rules with no Android or network involved. HLS master and media
 * playlists are recognised, and their URIs are resolved against the playlist's own address. Stream
 * specs split an address from the headers appended after a pipe, and they turn a DRM scheme plus a
 * licence string into a DRM description. An Xtream login is read out of a get.php address. Each
 * test builds its input text inline and asserts on the parsed values, so every expected string
 * traces back to those inputs.
 */
package io.github.ixdenor.channelbox.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The playlist, HLS and stream-spec rules that loading, playing and recording rest on. */
class FormatRulesTest {
    @Test
    fun hlsMasterAndMediaPlaylists() {
        // The leading byte-order mark must not stop the text from being recognised as a playlist.
        // The audio group "aud" declared here is the one the second variant's AUDIO attribute
        // names.
        val master = "\uFEFF#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",DEFAULT=YES,URI=\"a/en.m3u8\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2500000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"\nhttp://cdn/high.m3u8\n"
        assertTrue(Hls.isPlaylist(master))
        assertTrue(Hls.isMaster(master))
        val variants = Hls.variants(master, "http://h/path/master.m3u8?t=1")
        assertEquals(listOf("http://h/path/low.m3u8", "http://cdn/high.m3u8"), variants.map { it.uri })
        assertEquals("avc1.4d401f,mp4a.40.2", variants[1].attrs["CODECS"])
        // The 2,500,000 bandwidth variant beats the 800,000 one, so the best variant is the CDN
        // address even though it is listed second.
        assertEquals("http://cdn/high.m3u8", Hls.bestVariant(master, "http://h/path/master.m3u8"))
        // The rendition is found through the variant's AUDIO group, and its relative URI resolves
        // like any other; the first element of the returned pair is that URI.
        assertEquals("http://h/path/a/en.m3u8", Hls.audioRendition(master, "http://h/path/master.m3u8", variants[1])?.first)

        // Sequence numbers start at the MEDIA-SEQUENCE value 7 and go up by one per segment. The
        // key tag written before the first segment is attached to it, with its relative URI
        // resolved against the media playlist's folder.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n" +
            "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x0102\n#EXTINF:4.0,\ns7.ts\n#EXTINF:4.0,\ns8.ts\n#EXT-X-ENDLIST\n"
        assertFalse(Hls.isMaster(media))
        val parsed = Hls.parseMedia(media, "http://h/live/index.m3u8")
        assertEquals(4, parsed.targetDuration)
        assertEquals(listOf(7L, 8L), parsed.segments.map { it.sequence })
        assertEquals("http://h/live/s8.ts", parsed.segments[1].uri)
        assertEquals("AES-128", parsed.segments[0].key?.method)
        assertEquals("http://h/live/key.bin", parsed.segments[0].key?.uri)
        // The IV is kept as its written hex text rather than as bytes.
        assertEquals("0x0102", parsed.segments[0].key?.iv)
        assertTrue(parsed.ended)
        assertFalse(Hls.isPlaylist("<html>not a playlist</html>"))
    }

    @Test
    fun streamSpecsReadHeadersMimeAndDrm() {
        // Headers follow a pipe as URL-encoded name=value pairs joined by &, so Box%2F1 reads as
        // Box/1. The .mpd extension alone yields the DASH MIME type.
        val dash = StreamSpecs.parse("http://h/a.mpd|User-Agent=Box%2F1&Referer=http://r/", emptyMap(), null, null, null)
        assertEquals("http://h/a.mpd", dash.url)
        assertEquals("application/dash+xml", dash.mime)
        // header() matches names regardless of case, while the headers map keeps each name as
        // written.
        assertEquals("Box/1", dash.header("user-agent"))
        assertEquals("http://r/", dash.headers["Referer"])
        // With no telling extension, the last argument "hls" picks the HLS MIME type.
        assertEquals("application/x-mpegURL", StreamSpecs.parse("http://h/x", emptyMap(), null, null, "hls").mime)

        // The licence string uses the same pipe syntax as a stream address, so X-Token becomes a
        // licence header. The scheme URN maps to the short name widevine.
        val widevine = StreamSpecs.parse("http://h/b.mpd", emptyMap(), "com.widevine.alpha", "https://lic/get|X-Token=1", null).drm!!
        assertEquals("widevine", widevine.type)
        assertEquals("https://lic/get", widevine.licenseUrl)
        assertEquals("1", widevine.licenseHeaders["X-Token"])

        val clear = StreamSpecs.parse("http://h/c.mpd", emptyMap(), "clearkey", "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100", null).drm!!
        // hex key ids and keys are kept as base64url, the form the ClearKey licence answer uses
        assertEquals(mapOf("ABEiM0RVZneImaq7zN3u_w" to "_-7dzLuqmYh3ZlVEMyIRAA"), clear.clearKeys)
        assertTrue(clear.clearKeyJson!!.contains("\"kty\":\"oct\""))
        // A licence string with no DRM scheme yields no DRM at all.
        assertNull(StreamSpecs.parse("http://h/d.ts", emptyMap(), null, "ignored", null).drm)

        val headers = mapOf("User-Agent" to "Box/1", "Referer" to "http://r/")
        // Encoding and decoding a header map round-trips it, and a null encoding reads as an empty
        // map.
        assertEquals(headers, StreamSpecs.decodeHeaders(StreamSpecs.encodeHeaders(headers)))
        assertEquals(emptyMap<String, String>(), StreamSpecs.decodeHeaders(null))
    }

    @Test
    fun xtreamLoginIsFoundInAGetPhpUrl() {
        val login = XtreamClient.Login.fromM3uUrl("http://h.local:8080/get.php?username=u%40x&password=p&type=m3u_plus")!!
        assertEquals("http://h.local:8080", login.base)
        assertEquals("u@x", login.user)
        assertEquals("http://h.local:8080/xmltv.php?username=u%40x&password=p", login.xmltvUrl)
        assertNull(XtreamClient.Login.fromM3uUrl("http://h.local/playlist.m3u?username=u&password=p"))
    }
}
