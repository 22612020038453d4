/*
 * Named item with a link, image and description that travels through an Android Parcel and
 * compares by name without regard to case.
 */
package lanrimex.com.cinemax.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelItem implements Parcelable{

    public String id;
    public String name;
    public String url;
    public String imageUrl;
    public String description;
    /**
     * selected is not part of the parcel, so an item recreated from one starts with it false.
     */
    public boolean selected;

    public ParcelItem(){

    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ParcelItem)) return false;
        ParcelItem x=(ParcelItem)o;
        // Names match ignoring case, e.g. "Drama" equals "DRAMA", and two null names are equal.
        return name == null ? x.name == null : name.equalsIgnoreCase(x.name);
    }
    public int hashCode() {
        int h = 0;
        // Each character is upper- then lower-cased before the usual 31-based hash, so names equal
        // under equalsIgnoreCase give the same hash; a null name hashes to 0.
        if (name != null) for (int i = 0; i < name.length(); i++) h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        return h;
    }
    public String toString() {
        return name;
    }

    public static final Creator<ParcelItem> CREATOR = new Creator<ParcelItem>() {
        public ParcelItem createFromParcel(Parcel in) {
            return new ParcelItem(in);
        }

        public ParcelItem[] newArray(int size) {
            return new ParcelItem[size];
        }
    };

    /**
     * Reads the five strings in exactly the order writeToParcel writes them; both sides must
     * change together.
     */
    public ParcelItem(Parcel in){
        this.id = in.readString();
        this.name = in.readString();
        this.url = in.readString();
        this.imageUrl = in.readString();
        this.description = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.imageUrl);
        dest.writeString(this.description);
    }
}
