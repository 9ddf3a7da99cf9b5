/*
 * A text paragraph element holding a list of flags (title, subtitle and the like) and its
 * formatted runs. FB2Book creates it with null text, adds flags while parsing and attaches the
 * rich text when the paragraph closes, using the package-private setters.
 */
package luck.technology.easyreaderlib.dom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParagraphStringBookElement extends StringBookElement {
    List<Flag> flags = new ArrayList<Flag>();
    RichText richText;

    public ParagraphStringBookElement(String text, String id, Flag... flags) {
        super(text, id);
        this.flags.addAll(Arrays.asList(flags));
    }

    public ParagraphStringBookElement(String text) {
        // Delegates with no id and no flags.
        this(text, null);
    }

    void setRichText(RichText richText) {
        this.richText = richText;
    }

    @Override
    public RichText getRichText() {
        return richText;
    }

    @Override
    public Type getType() {
        return Type.TEXT;
    }

    void addFlag(Flag flag) {
        flags.add(flag);
    }

    @Override
    public boolean is(Flag flag) {
        return flags != null && flags.contains(flag);
    }
}
