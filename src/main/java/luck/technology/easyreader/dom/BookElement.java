/*
 * Abstract base for one piece of book content, which reports its index, its type (text, image or
 * table), text, id, flags, rich-text runs and raw data, while this class itself holds one
 * arbitrary object attached by a caller.
 */
package luck.technology.easyreader.dom;

import java.util.List;
import java.util.Map;

public abstract class BookElement {
    /**
     * Opaque slot that callers may attach to the element; it is stored and returned unchanged and
     * never read by this class.
     */
    private Object mObject;

    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }

    public enum Type {
        TEXT, IMAGE, TABLE
    }

    public enum Flag {
        ANNOTATION, TITLE, SUBTITLE, EXTERNAL_LINK, TEXT_AUTHOR
    }

    public abstract int getIndex();

    public abstract Type getType();

    public abstract String getText();

    public abstract String getId();

    public abstract boolean is(Flag flag);

    public abstract List<Map<String, Object>> getRichText();

    public abstract byte[] getData();
}
