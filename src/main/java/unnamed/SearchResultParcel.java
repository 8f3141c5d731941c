/*
 * Mirrors a SearchResult's two fields as a Parcelable. wrap and unwrap convert between the two
 * types, and the Parcel holds the version id as a long followed by the page number as an int.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A SearchResult in a form that an Intent can carry.
 */
public class SearchResultParcel implements Parcelable {
    private final long versionId;
    private final int pageNumber;

    private SearchResultParcel(long versionId, int pageNumber) {
        this.versionId = versionId;
        this.pageNumber = pageNumber;
    }

    public static SearchResultParcel wrap(SearchResult result) {
        return new SearchResultParcel(result.getVersionId(), result.getPageNumber());
    }

    public static SearchResult unwrap(SearchResultParcel parcel) {
        return new SearchResult(parcel.versionId, parcel.pageNumber);
    }

    public static final Creator<SearchResultParcel> CREATOR = new Creator<SearchResultParcel>() {
        @Override
        public SearchResultParcel createFromParcel(Parcel source) {
            // Reads in the order that writeToParcel writes, long then int; changing one order
            // without the other mixes up the fields.
            return new SearchResultParcel(source.readLong(), source.readInt());
        }

        @Override
        public SearchResultParcel[] newArray(int size) {
            return new SearchResultParcel[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(versionId);
        dest.writeInt(pageNumber);
    }
}
