/*
 * Declares the contract a loaded book exposes: loading progress, start, stop and cancel hooks,
 * indexed access to elements, per-chapter notes and contents, title, genre and author metadata,
 * binaries looked up by id, and an id-to-flow map.
 */
package luck.technology.easyreader.dom;

import android.util.SparseArray;

import java.util.List;

import luck.technology.easyreader.util.Binary;

public interface Book {
    void onLoadingProgress(long current, long total);

    void onStartLoading();

    void onStopLoading();

    int getElementCount();

    BookElement getElement(int i);

    List<? extends BookElement> getNote(String chapter);

    List<? extends BookElement> getContents();

    int getMainTextLength();

    String getTitle();

    String getGenre();

    String[] getAuthor();

    String getAuthorFullName();

    Binary getBinary(String id);

    SparseArray<String> getIdFlowMap();

    void cancelLoading();
}
