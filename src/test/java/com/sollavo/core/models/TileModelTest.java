/*
 * Checks how a tile built from a JSON item reports its type, page type and id, and how it chooses
 * the title and subtitle shown on it. tile() wraps each item in a tile object whose id is always
 * "t1". minutesAgo() makes times relative to the current clock, so the age-based titles don't
 * depend on when the tests run. Between them, the two tests cover fixed type labels, names and
 * titles taken from the item, age titles bounded by maxTimeToShow, and the fallbacks for an
 * unknown type or a time that does not parse.
 */
package com.sollavo.core.models;

import android.content.Context;

import com.sollavo.core.utils.DateHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TileModelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The item is pasted into the JSON text unquoted, so it must itself be a valid JSON object
     * literal; the tile's own id stays "t1" whatever id the item carries.
     */
    private static TileModel tile(String item) throws Exception {
        return new TileModel(new JSONObject("{\"id\":\"t1\",\"item\":" + item + "}"));
    }

    /**
     * Moves the current local time back by the given minutes and formats it with the same ISO-8601
     * helper the model parses. For example, 120 gives a time two hours back, which the title
     * renders as "2 hr. ago".
     */
    private static String minutesAgo(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -minutes);
        return DateHelper.iso8601.fromCalendar(time);
    }

    @Test
    public void parsesATileAndTitlesItByType() throws Exception {
        TileModel videos = tile("{\"id\":\"n7\",\"type\":\"video\",\"page\":\"videos\",\"title\":\"Clips\"}");
        assertEquals(TileModel.Type.VIDEO, videos.getType());
        assertEquals(PageModel.Type.VIDEOS, videos.getPageType());
        assertEquals("t1", videos.getId());
        // A video item with a title but no name is expected to show the fixed type label, while
        // its title moves down to the subtitle.
        assertEquals("Video", videos.getTileTitle(context));
        assertEquals("Clips", videos.getTileSubtitle());

        // A name on a video item replaces the type label as the title.
        assertEquals("Morning", tile("{\"type\":\"video\",\"name\":\"Morning\"}").getTileTitle(context));
        TileModel story = tile("{\"type\":\"story\",\"title\":\"Big news\",\"subtitle\":\"Read on\"}");
        assertEquals("Big news", story.getTileTitle(context));
        assertEquals("Read on", story.getTileSubtitle());

        // A timed item of this type within its showing window is expected to show its age in whole
        // hours as the title, e.g. 120 minutes gives "2 hr. ago", with the item's title moved to
        // the subtitle.
        TileModel recent = tile("{\"type\":\"facebook\",\"title\":\"Post\",\"subtitle\":\"x\",\"time\":\"" + minutesAgo(120) + "\"}");
        assertEquals("2 hr. ago", recent.getTileTitle(context));
        assertEquals("Post", recent.getTileSubtitle());
        // maxTimeToShow of 3600000 ms is one hour, so a post two hours old is past the window and
        // the title falls back to the type label.
        TileModel old = tile("{\"type\":\"Instagram\",\"maxTimeToShow\":3600000,\"time\":\"" + minutesAgo(120) + "\"}");
        assertEquals("Instagram", old.getTileTitle(context));
    }

    @Test
    public void unknownTypesAndUnparsableTimesFallBack() throws Exception {
        // The same name in lower case maps to UNKNOWN, so the expected type match is
        // case-sensitive; an unknown type gets the "Story" label and no page type.
        TileModel unknown = tile("{\"type\":\"instagram\",\"title\":\"T\"}");
        assertEquals(TileModel.Type.UNKNOWN, unknown.getType());
        assertEquals("Story", unknown.getTileTitle(context));
        assertNull(unknown.getPageType());

        TileModel twitter = tile("{\"type\":\"twitter\",\"time\":\"yesterday\"}");
        // "yesterday" is not ISO-8601, so the calendar is expected to fall back to about the
        // current time, within one minute, which gives an age of "0 hr. ago".
        assertTrue(Math.abs(twitter.getCalendar().getTimeInMillis() - System.currentTimeMillis()) < 60000);
        assertEquals("0 hr. ago", twitter.getTileTitle(context));
    }
}
