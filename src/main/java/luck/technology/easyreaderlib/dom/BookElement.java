package luck.technology.easyreaderlib.dom;

/**
 * Элемент книги
 */
abstract public class BookElement {

    /**
     * Получить тип элемента
     * @return тип элемента; см. BookElement.Type
     */
    abstract public Type getType();

    /**
     * Получить индекс элемента в книге
     * @return порядковый номер элемента в книге
     */
    abstract public int getIndex();

    /**
     * Получить идентификатор элемента, используемый в ссылках и внутренних
     * отметках книги
     * @return идентификатор элемента книги
     */
    abstract public String getId();

    /**
     * Проверить, отмечен ли элемент указанным флагом
     * @param flag флаг
     * @return true, если элемент отмечен флагом
     */
    abstract public boolean is(Flag flag);

    /**
     * Получить текст элемента
     * @return текст элемента
     */
    abstract public String getText();

    /**
     * Получить текст с оформлением. См. RichText
     * @return текстовый контент с оформлением
     */
    abstract public RichText getRichText();

    /**
     * Получить данные элемента, с помощью которых можно реконструировать контент
     * элемента (например, изображения)
     * @return двоичное представление контента элемента
     */
    abstract public byte[] getData();

    /**
     * Присоединить к элементу произвольный объект
     * @param object присоединяемый объект
     */
    public void setObject(Object object) {
        // Stores any caller object; the element itself never reads it.
        mObject = object;
    }
    /**
     * Получить произвольный объект присоединенный к данному элементу методом setObject()
     * @return объект или null
     */
    public Object getObject() {
        // Returns null until setObject has been called.
        return mObject;
    }

    /**
     * Per-element slot for caller data, independent of the book content.
     */
    private Object mObject;

    // типы элементов списка
    public enum Type {
        /**
         * Kind of content; IMAGE and TABLE content is rebuilt from getData.
         */
        TEXT, IMAGE, TABLE
    }

    // флаги элементов
    public enum Flag {
        /**
         * Marks checked through is(Flag); an element may carry several at once.
         */
        ANNOTATION, TITLE, SUBTITLE, EXTERNAL_LINK, TEXT_AUTHOR
    }
}
