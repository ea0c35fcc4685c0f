/*
 * Decodes a hand-built msgpack array into a TVProgramAiring and checks every field it sets,
 * including tags that overwrite one another. It then checks Dict's typed reads, which return a
 * value only when the stored msgpack type matches exactly. Otherwise they fall back to a default
 * or throw.
 */
package com.velnemex.telestar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velnemex.util.Dict;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.robolectric.RobolectricTestRunner;

/** Decoding a packed airing and the typed reads it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TVProgramAiringTest {

    /**
     * Short wrappers over ValueFactory keep the packed arrays readable.
     */
    private static Value raw(String s) {
        return ValueFactory.createRawValue(s);
    }

    private static Value integer(long i) {
        return ValueFactory.createIntegerValue(i);
    }

    @Test
    public void packedAiringSetsFieldsAndLaterTagsWin() {
        // "B&W" and then "colorized" both set the colour format, and the asserted Colorized shows
        // that the later tag wins. The trailing integer sits among the string tags, and no assert
        // reads it.
        ArrayValue tags = ValueFactory.createArrayValue(new Value[] {raw("prime"), raw("***"), raw("subtitles"),
                raw("dubbed"), raw("CSA:C4"), raw("HD"), raw("B&W"), raw("colorized"), integer(7)});
        // Positional slots: 95 is the runtime in minutes, 1007 the program id and 1 the category.
        // The genre slot holds a float (6.0), followed by 0, the title and the summary, with the
        // tag array last.
        ArrayValue packed = ValueFactory.createArrayValue(new Value[] {integer(95), integer(1007), integer(1),
                ValueFactory.createFloatValue(6.0), integer(0), raw("Le film"), raw("Résumé"), tags});

        TVProgramAiring airing = new TVProgramAiring(null, 1000, packed);
        // The runtime is kept in seconds: 95 minutes × 60 = 5700.
        assertEquals(95 * 60, airing.runtime);
        assertEquals(1007, airing.programId);
        assertEquals(1, airing.type.categoryId);
        assertEquals(0, airing.type.genreId); // not an integer
        assertEquals("Le film", airing.title);
        assertEquals(TVProgramAiring.Dayparting.PrimeTime, airing.dayparting);
        assertEquals(TVProgramAiring.EditorialRating.ThreeStars, airing.editorialRating);
        assertEquals(TVProgramAiring.AudioFormat.Dubbed, airing.audioFormat);
        assertEquals(TVProgramAiring.SubtitlesFormat.OpenCaptions, airing.subtitlesFormat);
        assertEquals(TVProgramAiring.ParentalRating.SeizePlus, airing.parentalRating);
        assertEquals(TVProgramAiring.VideoFormat.HD, airing.videoFormat);
        assertEquals(TVProgramAiring.ColorFormat.Colorized, airing.colorFormat);
    }

    @Test
    public void dictReadsOnlyTheExactType() throws IOException {
        // Keys and values alternate: "n"→3, "f"→3.0 (a float), "s"→"x", and "l"→["a", 1, "b"].
        Dict dict = new Dict(ValueFactory.createMapValue(new Value[] {raw("n"), integer(3), raw("f"),
                ValueFactory.createFloatValue(3.0), raw("s"), raw("x"), raw("l"),
                ValueFactory.createArrayValue(new Value[] {raw("a"), integer(1), raw("b")})}));
        assertEquals(3, dict.getInt("n"));
        // optInt does not convert the float 3.0 and gives 0. Likewise, optString on the integer
        // under "n" gives "".
        assertEquals(0, dict.optInt("f"));
        assertEquals("", dict.optString("n"));
        // The integer 1 in the list is dropped and only the strings are kept. A single string is
        // read as a one-element list, and a missing key gives an empty list.
        assertEquals(java.util.Arrays.asList("a", "b"), dict.valueAsListOfStrings("l"));
        assertEquals(java.util.Arrays.asList("x"), dict.valueAsListOfStrings("s"));
        assertTrue(dict.valueAsListOfStrings("missing").isEmpty());
        // Unlike optInt, getInt throws IOException both for the wrong type and for a missing key.
        // fail(key) names the key that failed to throw.
        for (String key : new String[] {"f", "missing"})
            try {
                dict.getInt(key);
                fail(key);
            } catch (IOException expected) {
            }
    }
}
