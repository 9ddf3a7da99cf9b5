/*
 * Splits a string into its tags and the text between them, in order, with empty runs dropped, so
 * joining the result gives back the input. For "a<b>c" the cut points are 0, 1, 4 and 5, giving
 * "a", "<b>" and "c". An unclosed "<" keeps the rest as one piece, and empty input gives an empty
 * list.
 */
package luck.technology.htmltableview;

import java.util.ArrayList;
import java.util.List;

public class TagSeparator {
    public static List<String> separate(String in) {
        List<String> result = new ArrayList<>();
        List<Integer> points = new ArrayList<>();
        int openT;
        int closeT;
        int position = 0;

        // Starting at 0 keeps any text before the first tag.
        points.add(0);
        boolean end = false;
        while (!end) {
            openT = in.indexOf("<", position);
            if (openT != -1) {
                points.add(openT);
                position = openT;
                closeT = in.indexOf(">", position);
                if (closeT != -1) {
                    points.add(closeT + 1);
                    position = closeT + 1;
                } else {
                    end = true;
                }
            } else {
                end = true;
            }
        }
        points.add(in.length());
        for (int i = 0; i < (points.size() - 1); i++) {
            // Equal neighbouring points, as with back-to-back tags or a tag at the very start,
            // would give empty strings.
            if (!points.get(i).equals(points.get(i + 1))) {
                result.add(in.substring(points.get(i), points.get(i + 1)));
            }
        }
        return result;
    }
}
