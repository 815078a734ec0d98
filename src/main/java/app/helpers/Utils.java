/*
 * Static helpers that the screens use to read widget values, join strings, show a dialog over a
 * colored window background and store string pairs. Each method stands alone, and none of them
 * keeps state between calls.
 */
package app.helpers;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import c.c.a.b.c.m.r;

import org.xmlpull.v1.XmlPullParser;

public class Utils {
    /**
     * The regex strips the selected item's text before parsing, so what is left must be only
     * digits or parseInt throws NumberFormatException. If nothing is selected, getSelectedItem
     * returns null and the call throws NullPointerException.
     */
    public static int parseSelectedInt(Spinner spinner, String regex, String replacement) {
        return Integer.parseInt(spinner.getSelectedItem().toString()
                .replaceAll(regex, replacement));
    }

    /**
     * String.valueOf turns a null val into the four-character text null, so a null val adds 4 to
     * current.
     */
    public static int sumLength(String val, int current) {
        return current + String.valueOf(val).length();
    }

    public static String replaceText(EditText editText, String regex, String replacement) {
        return editText.getText().toString().replaceAll(regex, replacement).trim();
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Appends to the caller's builder rather than a copy, so each call adds to whatever the
     * builder already holds.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String local) {
        builder.append(parser.getPositionDescription());
        builder.append(local);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String value) {
        return new StringBuilder().append(value);
    }

    /**
     * The window background is set before show, so the dialog appears with the given color already
     * in place.
     */
    public static void showDialogWithBackground(int color, Window window, AlertDialog dialog) {
        ColorDrawable transparentBackground = new ColorDrawable(color);
        window.setBackgroundDrawable(transparentBackground);
        dialog.show();
    }

    /**
     * The message and the value are joined into one string before the call. Capacity only sets the
     * builder's starting size and never cuts the text.
     */
    public static void checkCondition(int capacity, String message, int value, boolean expression) {
        r.b(expression, new StringBuilder(capacity).append(message).append(value).toString());
    }

    /**
     * An entry already stored at key is replaced by the new pair.
     */
    public static void putPair(String first, String second, SparseArray pairs, int key) {
        pairs.put(key, new Pair<>(first, second));
    }
}
