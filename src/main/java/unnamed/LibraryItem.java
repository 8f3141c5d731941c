/*
 * An immutable value that names a library row by type, document id and item id. equals uses all
 * three, so the adapter finds rows by value, and the selected item can be parcelled into a saved
 * bundle and still match afterwards.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the library list: a document with all its versions, or a single version. The item
 * id is the version the item stands for (the newest one of a document), so it can be handed to
 * the purchase and print-shop dialogs.
 */
public class LibraryItem implements Parcelable {

    public enum Type {
        DOCUMENT,
        VERSION
    }

    private final Type type;
    private final long documentId;
    private final long itemId;

    public LibraryItem(Type type, long documentId, long itemId) {
        this.type = type;
        this.documentId = documentId;
        this.itemId = itemId;
    }

    public Type getType() {
        return type;
    }

    public long getDocumentId() {
        return documentId;
    }

    /** The id of the version the item stands for. */
    public long getItemId() {
        return itemId;
    }

    /**
     * Same value as getItemId.
     */
    public long getId() {
        return itemId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LibraryItem)) return false;
        LibraryItem other = (LibraryItem) o;
        return type == other.type && documentId == other.documentId && itemId == other.itemId;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal items hash equally. E.g. document 3, item
        // 7, DOCUMENT gives (3*31+7)*2+0 = 200.
        return (int) (documentId * 31 + itemId) * 2 + type.ordinal();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as type ordinal, document id, item id; createFromParcel reads in that order,
        // since Java evaluates constructor arguments left to right.
        dest.writeInt(type.ordinal());
        dest.writeLong(documentId);
        dest.writeLong(itemId);
    }

    public static final Creator<LibraryItem> CREATOR = new Creator<LibraryItem>() {
        @Override
        public LibraryItem createFromParcel(Parcel in) {
            return new LibraryItem(Type.values()[in.readInt()], in.readLong(), in.readLong());
        }

        @Override
        public LibraryItem[] newArray(int size) {
            return new LibraryItem[size];
        }
    };
}
