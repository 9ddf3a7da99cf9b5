/*
 * A text paragraph element that holds flags marking its place, such as title or annotation, plus
 * optional rich-text runs. is() tests flag membership, and package code adds flags and runs after
 * construction.
 */
package luck.technology.easyreader.dom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ParagraphStringBookElement extends StringBookElement {
    List<BookElement.Flag> flags = new ArrayList<>();
    List<Map<String, Object>> richText;

    public ParagraphStringBookElement(String text, String id, BookElement.Flag... flags) {
        super(text, id);
        this.flags.addAll(Arrays.asList(flags));
    }
    public ParagraphStringBookElement(String text) { this(text, null); }
    /**
     * Stores the given list itself, not a copy.
     */
    void setRichText(List<Map<String, Object>> richText) { this.richText = richText; }
    @Override
    public List<Map<String, Object>> getRichText() { return richText; }
    @Override
    public Type getType() { return Type.TEXT; }
    void addFlag(BookElement.Flag flag) { flags.add(flag); }
    @Override
    public boolean is(BookElement.Flag flag) {
        return flags != null && flags.contains(flag);
    }
}
