/*
 * Name, url, image and info link record that travels through an Android Parcel; toString shows the
 * name.
 */
package lanrimex.com.cinemax.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelLink implements Parcelable{

    public String name;
    public String url;
    public String info;
    public String image;

    public ParcelLink(){

    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        return name;
    }

    public static final Creator<ParcelLink> CREATOR = new Creator<ParcelLink>() {
        public ParcelLink createFromParcel(Parcel in) {
            return new ParcelLink(in);
        }

        public ParcelLink[] newArray(int size) {
            return new ParcelLink[size];
        }
    };

    /**
     * Reads name, url, image, info, which is the order writeToParcel uses and not the field
     * declaration order; both sides must change together or image and info swap.
     */
    private ParcelLink(Parcel in){
        this.name = in.readString();
        this.url = in.readString();
        this.image = in.readString();
        this.info = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.image);
        dest.writeString(this.info);
    }
}
