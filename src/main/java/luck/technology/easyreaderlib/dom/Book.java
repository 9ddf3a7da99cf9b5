package luck.technology.easyreaderlib.dom;

import java.util.List;

import luck.technology.easyreaderlib.util.Binary;

/**
 * Описание книги и доступ к ее элементам
 * @see BookElement
 */
public interface Book {

    // состояния загрузки книги
    void onStartLoading();
    /**
     * Called when loading of the book finishes; pairs with onStartLoading.
     */
    void onStopLoading();

    // характеристики книги
    String getTitle();
    /**
     * Author name parts as separate strings; getAuthorFullName gives them joined.
     */
    String[] getAuthor();
    String getAuthorFullName();
    String getGenre();
    /**
     * Размер основного текста книги
     * @return количество символов
     */
    int getMainTextLength();

    // содержание книги
    int getElementCount();
    /**
     * Index is the element's position in the book, as returned by BookElement.getIndex.
     */
    BookElement getElement(int index);
    String[] getIdsAt(int index);
    List<? extends BookElement> getContents();

    /**
     * Получить элементы сноски
     * @param id идентификатор сноски
     * @return список элементов книги, составляющих текст сноски
     */
    List<? extends BookElement> getNote(String id);

    /**
     * Получить двоичные данные (изображение), хранящиеся в книге
     * @param id идентификатор данных
     * @return двоичные данные
     */
    Binary getBinary(String id);

    /**
     * Reports progress as current out of total units; the unit is up to the implementation.
     */
    void onLoadingProgress(long current, long total);

    /**
     * Requests that an ongoing load stop.
     */
    void cancelLoading();
}
