package luck.technology.litres;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's folders on the server, with its sub-folders.
 */
public class Folder {
    String id;
    int books;
    String title;
    /**
     * Final and never null; a leaf has an empty list.
     */
    final List<Folder> children = new ArrayList<>();
}
