/*
 * Key and value pair that passes through an Android Parcel, written and read back as two strings.
 */
package lanrimex.com.cinemax.model;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyValue implements Parcelable {

    public String key;
    public String value;

    public KeyValue(){

    }

    /**
     * Equality and hashCode look only at value, so pairs with different keys but the same value
     * are equal, and two null values match.
     */
    public boolean equals(Object object)
    {
        if (!(object instanceof KeyValue)) return false;
        KeyValue kv = (KeyValue)object;
        return value == null ? kv.value == null : value.equals(kv.value);

    }

    @Override
    public int hashCode()
    {
        return value == null ? 0 : value.hashCode();
    }
    public int describeContents() {
        return 0;
    }



    public static final Parcelable.Creator<KeyValue> CREATOR = new Parcelable.Creator<KeyValue>() {
        public KeyValue createFromParcel(Parcel in) {
            return new KeyValue(in);
        }

        public KeyValue[] newArray(int size) {
            return new KeyValue[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes, key then value; changing one side alone swaps the
     * two fields.
     */
    private KeyValue(Parcel in) {
        this.key = in.readString();
        this.value = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

}
