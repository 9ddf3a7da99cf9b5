/*
 * A TABLE element whose text holds the table's markup and which reports no flag.
 */
package luck.technology.easyreaderlib.dom;

public class TableStringBookElement extends StringBookElement {
    public TableStringBookElement(String text, String id) {
        super(text, id);
    }

    @Override
    public Type getType() {
        return Type.TABLE;
    }

    @Override
    public boolean is(BookElement.Flag flag) {
        return false;
    }
}
