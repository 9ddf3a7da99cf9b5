/*
 * Formatted content of one paragraph: an ordered list of runs, each a map from Key to a value, a
 * string for TEXT and A_HREF and true for the style keys.
 */
package luck.technology.easyreaderlib.dom;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class RichText extends ArrayList<RichText.Element> {
    public static class Element extends HashMap<RichText.Key, Object> {
    }

    public enum Key {
        TEXT("text"),
        BOLD("b"),
        ITALIC("i"),
        SUP("sup"),
        SUB("sub"),
        DEL("del"),
        INS("ins"),
        MONOSPACE("monospace"),
        A_HREF("a_href");
        private String value;

        Key(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Nullable
        public static Key getFromString(String s) {
            for (Key key : Key.values())
                if (key.value.equalsIgnoreCase(s)) return key;
            return null;
        }
    }
}
