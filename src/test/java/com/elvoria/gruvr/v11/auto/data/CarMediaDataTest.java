/*
 * Tests how the car media data layer turns the station's now-playing JSON into media items, and
 * how IcyData announces stream metadata. read fills a fixed now_playing document, splices in an
 * optional album field and parses it with Gson using the Type that NowPlayingApi exposes. station
 * then passes the parsed item through fromData and builds a MediaMetadataCompat. The IcyData tests
 * register a counting observer and check that only a changed IcyInfo reaches it and that null is
 * refused.
 */
package com.elvoria.gruvr.v11.auto.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.support.v4.media.MediaMetadataCompat;

import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CarMediaDataTest {

    /**
     * albumField must be either empty or a complete key-value pair ending in a comma, because it
     * is placed before "album_art" inside the object; an empty string leaves the album_name key
     * out entirely.
     */
    private static NowPlaying read(String albumField) {
        String json = "{\"now_playing\":{" + albumField + "\"album_art\":\"http://radio.test/art.jpg\","
                + "\"artist\":\"Queen\",\"stream_url\":\"http://radio.test/live.mp3\",\"length\":\"5:55\","
                + "\"title\":\"Bohemian Rhapsody\",\"id\":\"7\",\"seconds_left\":42}}";
        // Parsing through NowPlayingApi's Type also checks that this type matches the outer object
        // holding the now_playing field.
        NowPlayingFeed feed = new Gson().fromJson(json, ApiRequest.NowPlayingApi.INSTANCE.getType());
        return feed.getNow_playing();
    }

    private static MediaMetadataCompat station(NowPlaying nowPlaying) {
        // fromData accepts a null first argument here; the builder is built so that keys can be
        // read back.
        return ApiRequest.NowPlayingApi.INSTANCE.fromData(null, nowPlaying).build();
    }

    private static IcyInfo icy(String title) {
        // The raw bytes hold the StreamTitle form, the parsed title is passed separately and the
        // URL is null; the equality test relies on two such objects built for one title comparing
        // equal.
        return new IcyInfo(("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8), title, null);
    }

    @Test
    public void typeReadsNowPlayingJsonIntoFeed() {
        NowPlaying nowPlaying = read("\"album_name\":\"A Night at the Opera\",");
        assertEquals("Bohemian Rhapsody", nowPlaying.getTitle());
        assertEquals("A Night at the Opera", nowPlaying.getAlbum_name());
        assertEquals("http://radio.test/live.mp3", nowPlaying.getStream_url());
        // seconds_left is a JSON number in the document, unlike length, which is a string; only
        // seconds_left is read back as an int.
        assertEquals(42, nowPlaying.getSeconds_left());
    }

    @Test
    public void rootItemIsTitledNowPlaying() {
        MediaMetadataCompat root = ApiRequest.NowPlayingApi.INSTANCE.getRootItem(RuntimeEnvironment.getApplication());
        assertEquals("Now Playing", root.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void fromDataBuildsStationItem() {
        MediaMetadataCompat item = station(read("\"album_name\":\"A Night at the Opera\","));
        assertEquals("Bohemian Rhapsody", item.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Queen", item.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("http://radio.test/art.jpg", item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        assertEquals("http://radio.test/live.mp3", item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        // The subtitle joins artist and album with " - " and upper-cases only the album part.
        assertEquals("Queen - A NIGHT AT THE OPERA",
                item.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
    }

    @Test
    public void subtitleIsArtistAloneWithoutAlbumName() {
        // Covers both a missing album_name key and an empty value; in either case the subtitle is
        // the artist alone, with no trailing separator.
        for (String albumField : new String[] {"", "\"album_name\":\"\","}) {
            MediaMetadataCompat item = station(read(albumField));
            assertEquals("Queen", item.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
        }
    }

    @Test
    public void observersHearEachNewDifferentIcyInfoOnce() {
        IcyData icyData = new IcyData();
        AtomicInteger heard = new AtomicInteger();
        icyData.addObserver((observable, arg) -> heard.incrementAndGet());
        icyData.setData(icy("One"));
        assertEquals(1, heard.get());
        // A different title is a new value, so the observer fires a second time and getData
        // returns the latest one.
        icyData.setData(icy("Two"));
        assertEquals(2, heard.get());
        assertEquals("Two", icyData.getData().title);
    }

    @Test
    public void equalIcyInfoIsNotAnnounced() {
        IcyData icyData = new IcyData();
        AtomicInteger heard = new AtomicInteger();
        icyData.addObserver((observable, arg) -> heard.incrementAndGet());
        icyData.setData(icy("One"));
        // The second IcyInfo is a separate object that equals the first, so a count still at 1
        // shows values are compared by equality, not identity.
        icyData.setData(icy("One"));
        assertEquals(1, heard.get());
    }

    @Test
    public void nullIcyInfoThrows() {
        IcyData icyData = new IcyData();
        // Checked both with no stored value and with one stored, so null is refused in either
        // state.
        assertThrows(NullPointerException.class, () -> icyData.setData(null));
        icyData.setData(icy("One"));
        assertThrows(NullPointerException.class, () -> icyData.setData(null));
    }
}
