package luck.technology.litres;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog genre, passed between components as a Parcelable.
 */
public class Genre implements Parcelable {
    int id;
    String title;
    String token;

    Genre() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Genre(Parcel in) {
        id = in.readInt();
        title = in.readString();
        token = in.readString();
    }

    public int getId() {
        return id;
    }

    /**
     * Writes int, String, String; the Parcel constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(token);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors.
        return 0;
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    /**
     * A titled group of genres.
     */
    public static class Folder {
        /**
         * Not the same class as luck.technology.litres.Folder.
         */
        String title;
        final List<Genre> genres = new ArrayList<>();
    }
}
