package luck.technology.easyreaderlib.dom;

/**
 * A book element whose content is a plain string with an id; it has no rich text and no binary
 * data of its own.
 */
public abstract class StringBookElement extends BookElement {
    private String text;
    private final String id;
    /**
     * Stays 0 until setIndex is called.
     */
    private int index;

    public StringBookElement(String text, String id) {
        this.text = text;
        this.id = id;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * The setters are package-private, so only this package changes text and index; id never
     * changes.
     */
    void setText(String text) {
        this.text = text;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public RichText getRichText() {
        return null;
    }

    @Override
    public byte[] getData() {
        return null;
    }
}
