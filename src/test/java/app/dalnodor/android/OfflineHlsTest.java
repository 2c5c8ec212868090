/*
 * Tests OfflineHls against an in-memory Served source. Each case checks the exact order of
 * playlist fetches and media copies and the rewritten playlist text. Media3's HlsPlaylistParser
 * must then resolve every rewritten URI to a file in the temporary folder. The cases cover a
 * multivariant playlist reduced to its highest-bandwidth variant plus the renditions that variant
 * references, byte ranges split into standalone files, and live, encrypted and malformed inputs
 * refused before any media copy. Refusals also tell OfflineHls.Unsupported apart from a plain
 * IOException.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import androidx.media3.common.util.UriUtil;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OfflineHls rewrites VOD playlists into flat local files and refuses what it cannot keep. */
@RunWith(RobolectricTestRunner.class)
public class OfflineHlsTest {
    /**
     * Relative entries such as "?t=A2" and path entries such as "/api/stream?t=A1" both resolve
     * against this base, which is why every served key is RELAY plus a token.
     */
    private static final String RELAY = "https://stream.example/api/stream?t=";

    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /** Playlists and media in memory; every call is logged in order. */
    private static final class Served implements OfflineHls.Resources {
        final Map<String, String> playlists = new HashMap<>();
        final List<String> calls = new ArrayList<>();

        Served put(String url, String... lines) {
            // Lines are joined with CRLF but end with a single LF; the expected output uses LF
            // only, so the test also shows that line endings are normalised.
            playlists.put(url, String.join("\r\n", lines) + "\n");
            return this;
        }

        /**
         * Media content is derived from the URL, so a copied file shows which URL and byte range
         * produced it.
         */
        static byte[] media(String url) {
            return ("media of " + url).getBytes(StandardCharsets.UTF_8);
        }

        @Override public String playlist(String url) throws IOException {
            calls.add("playlist " + url);
            // Unknown URLs fail like a broken fetch, so any unexpected playlist request surfaces
            // as an error.
            if (!playlists.containsKey(url)) throw new IOException(url);
            return playlists.get(url);
        }

        /**
         * Writes the bytes of media(url) from position onward; a length of -1 means to the end of
         * the body, and for example position 7 with length 2 writes bytes 7 and 8.
         */
        @Override public void copy(String url, File target, long position, long length) throws IOException {
            calls.add("copy " + url + " " + target.getName() + " " + position + " " + length);
            byte[] data = media(url);
            try (OutputStream output = new FileOutputStream(target)) {
                output.write(data, (int) position, length < 0 ? data.length - (int) position : (int) length);
            }
        }
    }

    /**
     * Builds a finished VOD media playlist with an optional EXT-X-MAP init section and one
     * 6-second EXTINF per segment; dropping the final ENDLIST line turns it into a live playlist.
     */
    private static String[] vod(String init, String... segments) {
        List<String> lines = new ArrayList<>(Arrays.asList("#EXTM3U", "#EXT-X-VERSION:6",
                "#EXT-X-TARGETDURATION:6", "#EXT-X-PLAYLIST-TYPE:VOD"));
        if (init != null) lines.add("#EXT-X-MAP:URI=\"" + init + "\"");
        for (String segment : segments) { lines.add("#EXTINF:6.000,"); lines.add(segment); }
        lines.add("#EXT-X-ENDLIST");
        return lines.toArray(new String[0]);
    }

    private String read(String name) throws IOException {
        try (InputStream input = new FileInputStream(new File(folder.getRoot(), name))) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Uses the player's own parser with the file URI as the base, so relative entries resolve the
     * way playback would resolve them.
     */
    private HlsPlaylist parse(Uri uri) throws IOException {
        try (InputStream input = new FileInputStream(uri.getPath())) {
            return new HlsPlaylistParser().parse(uri, input);
        }
    }

    /** Every URI resolves, the way the player resolves it, to a file in the download folder. */
    private void assertLocal(Uri uri) {
        File file = new File(uri.getPath());
        assertEquals("file", uri.getScheme());
        assertEquals(folder.getRoot(), file.getParentFile());
        assertTrue(uri + " exists", file.isFile());
    }

    @Test
    public void masterKeepsTheBestVariantAndItsRenditionsAsFilesThePlayerOpens() throws Exception {
        // The master starts with a byte order mark and contains a blank line, two audio groups,
        // subtitles, two variants and an I-frame stream.
        Served served = new Served()
                .put(RELAY + "M", "\uFEFF#EXTM3U", "#EXT-X-VERSION:6", "",
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,URI=\"/api/stream?t=A1\"",
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"de\",NAME=\"Deutsch, Original\",URI=\"?t=A2\"",
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"low\",LANGUAGE=\"en\",NAME=\"Low\",URI=\"?t=A3\"",
                        "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"en\",NAME=\"English\",URI=\"?t=S1\"",
                        "#EXT-X-STREAM-INF:BANDWIDTH=1400000,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"low\"",
                        "?t=V1",
                        "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,CODECS=\"avc1.640028,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"",
                        "?t=V2",
                        "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=200000,URI=\"?t=I1\"")
                .put(RELAY + "V2", vod("?t=V2I", "?t=V2S0", "?t=V2S1"))
                .put(RELAY + "A1", vod("?t=A1I", "?t=A1S0"))
                .put(RELAY + "A2", vod("?t=A2I", "?t=A2S0"))
                .put(RELAY + "S1", vod(null, "?t=S1S0"));

        // The master is written as list 0, and media lists are numbered in fetch order: V2 is 1,
        // A1 is 2, A2 is 3 and S1 is 4. The 1.4 Mbps variant loses to the 5 Mbps one, so its "low"
        // group (A3) and the I-frame stream are never fetched. Media files are named init- or
        // segment- followed by the list number and an index.
        assertEquals("list-0.m3u8", new OfflineHls(folder.getRoot(), served).save(RELAY + "M"));

        // Every playlist is fetched and checked before any media is copied.
        assertEquals(Arrays.asList("playlist " + RELAY + "M", "playlist " + RELAY + "V2",
                "playlist " + RELAY + "A1", "playlist " + RELAY + "A2", "playlist " + RELAY + "S1",
                "copy " + RELAY + "V2I init-1-0.bin 0 -1", "copy " + RELAY + "V2S0 segment-1-0.bin 0 -1",
                "copy " + RELAY + "V2S1 segment-1-1.bin 0 -1", "copy " + RELAY + "A1I init-2-0.bin 0 -1",
                "copy " + RELAY + "A1S0 segment-2-0.bin 0 -1", "copy " + RELAY + "A2I init-3-0.bin 0 -1",
                "copy " + RELAY + "A2S0 segment-3-0.bin 0 -1", "copy " + RELAY + "S1S0 segment-4-0.bin 0 -1"),
                served.calls);
        // The byte order mark, blank line, unused group, losing variant and I-frame line are gone,
        // and URIs are replaced with local list names; all other attributes, including the quoted
        // comma in NAME, are kept verbatim.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:6\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,URI=\"list-2.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"de\",NAME=\"Deutsch, Original\",URI=\"list-3.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"en\",NAME=\"English\",URI=\"list-4.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,CODECS=\"avc1.640028,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
                + "list-1.m3u8\n", read("list-0.m3u8"));

        // The player's own parser finds every list, init section and segment in the folder.
        HlsMultivariantPlaylist master = (HlsMultivariantPlaylist) parse(
                Uri.fromFile(new File(folder.getRoot(), "list-0.m3u8")));
        assertEquals(1, master.variants.size());
        assertEquals(2, master.audios.size());
        assertEquals(1, master.subtitles.size());
        // Four lists: one variant, two audio renditions and one subtitle rendition.
        assertEquals(4, master.mediaPlaylistUrls.size());
        int segments = 0;
        for (Uri list : master.mediaPlaylistUrls) {
            assertLocal(list);
            HlsMediaPlaylist media = (HlsMediaPlaylist) parse(list);
            assertTrue(media.hasEndTag);
            for (HlsMediaPlaylist.Segment segment : media.segments) {
                assertLocal(UriUtil.resolveToUri(media.baseUri, segment.url));
                if (segment.initializationSegment != null)
                    assertLocal(UriUtil.resolveToUri(media.baseUri, segment.initializationSegment.url));
                segments++;
            }
        }
        // Five segments: two in V2 and one each in A1, A2 and S1.
        assertEquals(5, segments);
        assertEquals("media of " + RELAY + "V2S1", read("segment-1-1.bin"));
    }

    @Test
    public void byteRangesBecomeFilesOfTheirOwn() throws Exception {
        // A base outside the relay, so relative "main.mp4" resolves to base plus main.mp4.
        String base = "https://cdn.example/v/";
        // The comment line, the METHOD=NONE key and the date-range tag are accepted but, as the
        // expected output shows, not written back.
        Served served = new Served().put(base + "index.m3u8", "#EXTM3U", "#EXT-X-VERSION:7",
                "#EXT-X-TARGETDURATION:10", "#EXT-X-PLAYLIST-TYPE:VOD", "# packager comment",
                "#EXT-X-KEY:METHOD=NONE",
                "#EXT-X-MAP:URI=\"main.mp4\",BYTERANGE=\"4@0\"",
                "#EXTINF:10.0,", "#EXT-X-BYTERANGE:3@4", "main.mp4",
                "#EXT-X-DATERANGE:ID=\"ad\",START-DATE=\"2020-01-01T00:00:00Z\"",
                "#EXTINF:10.0,", "#EXT-X-BYTERANGE:2", "main.mp4",
                "#EXT-X-ENDLIST");

        assertEquals("list-0.m3u8", new OfflineHls(folder.getRoot(), served).save(base + "index.m3u8"));

        // A range without an offset continues where the previous segment of the same URI ended.
        assertEquals(Arrays.asList("playlist " + base + "index.m3u8",
                "copy " + base + "main.mp4 init-0-0.bin 0 4",
                "copy " + base + "main.mp4 segment-0-0.bin 4 3",
                "copy " + base + "main.mp4 segment-0-1.bin 7 2"), served.calls);
        // Byte-range tags vanish because each range is now a whole file of its own.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXT-X-MAP:URI=\"init-0-0.bin\"\n#EXTINF:10.0,\nsegment-0-0.bin\n"
                + "#EXTINF:10.0,\nsegment-0-1.bin\n#EXT-X-ENDLIST\n", read("list-0.m3u8"));
        // The last segment file holds exactly bytes 7 and 8 of the source body.
        assertEquals(new String(Served.media(base + "main.mp4"), 7, 2, StandardCharsets.UTF_8),
                read("segment-0-1.bin"));
    }

    /**
     * Expects save to throw; unsupported selects whether the exception must be
     * OfflineHls.Unsupported. Afterwards no copy may appear in the call log, so the refusal must
     * happen while the playlists are still being checked.
     */
    private void assertRefused(boolean unsupported, Served served, String url) {
        try {
            new OfflineHls(folder.getRoot(), served).save(url);
            fail(url);
        } catch (IOException error) {
            // Unsupported is never retried through the relay; a plain IOException is.
            assertEquals(url, unsupported, error instanceof OfflineHls.Unsupported);
        }
        for (String call : served.calls) assertFalse(url + ": " + call, call.startsWith("copy"));
    }

    @Test
    public void liveEncryptedAndMalformedPlaylistsAreRefusedBeforeAnyCopy() {
        // The same VOD playlist without its last line, ENDLIST, so it reads as live.
        String[] live = Arrays.copyOf(vod(null, "a.ts"), vod(null, "a.ts").length - 1);
        assertRefused(true, new Served().put(RELAY + "L", live), RELAY + "L");
        // AES-128 and SAMPLE-AES keys are both unsupported, while METHOD=NONE is accepted in the
        // byte-range test.
        assertRefused(true, new Served().put(RELAY + "K", "#EXTM3U", "#EXT-X-TARGETDURATION:6",
                "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"", "#EXTINF:6,", "a.ts", "#EXT-X-ENDLIST"), RELAY + "K");
        assertRefused(true, new Served().put(RELAY + "SK", "#EXTM3U", "#EXT-X-TARGETDURATION:6",
                "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k.bin\",KEYFORMAT=\"identity\"", "#EXTINF:6,", "a.ts",
                "#EXT-X-ENDLIST"), RELAY + "SK");
        // A live or protected child of a master refuses the whole broadcast, so its complete
        // siblings are not copied either.
        assertRefused(true, new Served()
                .put(RELAY + "M", "#EXTM3U",
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",URI=\"?t=A\"",
                        "#EXT-X-STREAM-INF:BANDWIDTH=1,AUDIO=\"a\"", "?t=V")
                .put(RELAY + "V", vod(null, "?t=V0")).put(RELAY + "A", live), RELAY + "M");

        // Not HLS, a segment the player could not open, and a range with nothing to continue are
        // malformed, which the relay may still serve correctly.
        assertRefused(false, new Served().put(RELAY + "H", "<html>"), RELAY + "H");
        // A data: URI segment is refused as malformed, not as unsupported.
        assertRefused(false, new Served().put(RELAY + "D", vod(null, "data:video/mp2t;base64,AA==")), RELAY + "D");
        // A bare range length on the first use of a URI has no earlier end to continue from.
        assertRefused(false, new Served().put(RELAY + "R", "#EXTM3U", "#EXT-X-TARGETDURATION:6",
                "#EXTINF:6,", "#EXT-X-BYTERANGE:10", "a.ts", "#EXT-X-ENDLIST"), RELAY + "R");
    }
}
