/*
 * Carries one book's details between Android components as a Parcelable. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so a new field must be added at
 * the same position in both. toString prints every field through the commons-lang3 reflection
 * builder.
 */
package luck.technology.litres;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class BookInfo implements Parcelable {
    /**
     * Starts with three null slots; a parcelled copy takes whatever array was written instead.
     */
    String[] author = {null, null, null};
    String coverUrl;
    String coverPreviewUrl;
    String title;
    String lang;
    String date;
    String id;
    String annotation;
    String price;
    int inFolder;
    int inGift;
    int hasTrial;

    String authorId;

    int rating;
    String hubId;
    List<String> genres = new ArrayList<>();

    BookInfo() {
    }

    /**
     * Read order must match writeToParcel field by field, or values land in the wrong fields.
     */
    protected BookInfo(Parcel in) {
        genres = in.createStringArrayList();
        author = in.createStringArray();
        authorId = in.readString();
        hubId = in.readString();
        id = in.readString();
        coverUrl = in.readString();
        coverPreviewUrl = in.readString();
        price = in.readString();
        title = in.readString();
        annotation = in.readString();
        lang = in.readString();
        date = in.readString();
        rating = in.readInt();
        inFolder = in.readInt();
        inGift = in.readInt();
        hasTrial = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(genres);
        dest.writeStringArray(author);
        dest.writeString(authorId);
        dest.writeString(hubId);
        dest.writeString(id);
        dest.writeString(coverUrl);
        dest.writeString(coverPreviewUrl);
        dest.writeString(price);
        dest.writeString(title);
        dest.writeString(annotation);
        dest.writeString(lang);
        dest.writeString(date);
        dest.writeInt(rating);
        dest.writeInt(inFolder);
        dest.writeInt(inGift);
        dest.writeInt(hasTrial);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this Creator to rebuild BookInfo objects and arrays from a Parcel.
     */
    public static final Creator<BookInfo> CREATOR = new Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel in) {
            return new BookInfo(in);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };

    @Override
    public String toString() {
        // Each field goes on its own line, and fields added later are picked up without changes
        // here.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
