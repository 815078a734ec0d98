/*
 * Checks in one Robolectric test what several Utils helpers return: summing, joining strings
 * around a Fragment, appending an XmlPullParser's position, filling a SparseArray with pairs, and
 * a conditional throw.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import androidx.fragment.app.Fragment;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void helpersNotReachedByScreensGiveTheirResults() throws Exception {
        // The string "abc" and 2 must give 5, which is the length 3 plus 2.
        assertEquals(5, Utils.sumLength("abc", 2));

        Fragment fragment = new Fragment();
        assertEquals("<" + fragment + ">", Utils.concatWithFragment("<", fragment, ">"));

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<a/>"));
        parser.next();
        StringBuilder builder = new StringBuilder("at ");
        String text = Utils.appendParserPosition(parser, builder, "!");
        assertEquals("at " + parser.getPositionDescription() + "!", text);
        // The builder passed in is changed in place, so afterwards its contents equal the returned
        // text.
        assertEquals(text, builder.toString());

        SparseArray<Pair<String, String>> pairs = new SparseArray<>();
        Utils.putPair("id", "name", pairs, 7);
        assertEquals(Pair.create("id", "name"), pairs.get(7));

        // With true nothing is thrown. With false the exception message is the prefix joined to
        // the number, "length " plus 3 giving "length 3".
        Utils.checkCondition(0, "length ", 3, true);
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Utils.checkCondition(0, "length ", 3, false));
        assertEquals("length 3", e.getMessage());
    }
}
