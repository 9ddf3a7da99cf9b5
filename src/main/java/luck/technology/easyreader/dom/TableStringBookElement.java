/*
 * A TABLE-type element built from text and an id; is() matches no flag, so a table never counts as
 * a title.
 */
package luck.technology.easyreader.dom;

public class TableStringBookElement extends StringBookElement {
    public TableStringBookElement(String text, String id) {
        super(text, id);
    }
    @Override
    public Type getType() {
        return Type.TABLE;
    }
    @Override
    public boolean is(Flag flag) {
        return false;
    }
}
