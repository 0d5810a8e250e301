/*
 * Holds an int key with a String value and flattens it into an Android Parcel, so it can travel in
 * bundles or inside SearchResultItem's verse list. writeToParcel and the Parcel constructor must
 * keep the same order, the int first and then the string. CREATOR routes unparcelling to that
 * constructor.
 */
package za.org.seldafen.apkliedboek;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchKeyValuePair implements Parcelable {

    public int key;
    public String value;

    public SearchKeyValuePair(int key, String value){
        this.key = key;
        this.value = value;
    }

    /**
     * If a read throws, the exception message is passed to Utils.logMessage and any field not yet
     * read keeps its default, 0 or null.
     */
    public SearchKeyValuePair(Parcel parcel) {
        try {
            key = parcel.readInt();
            value = parcel.readString();
        }catch (Exception ex){
            Utils.logMessage(getClass().toString(),"SearchKeyValuePair",ex.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeInt(key);
            dest.writeString(value);
        }catch (Exception ex){
            Utils.logMessage(getClass().toString(),"writeToParcel",ex.getMessage());
        }

    }

    // Creator
    public static final Creator<SearchKeyValuePair> CREATOR = new Creator<SearchKeyValuePair>() {

        @Override
        public SearchKeyValuePair createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public SearchKeyValuePair[] newArray(int size) {
            return allocArray(size);
        }

        public SearchKeyValuePair parseParcel(Parcel p) {
            return new SearchKeyValuePair(p);
        }

        public SearchKeyValuePair[] allocArray(int size) {
            return new SearchKeyValuePair[size];
        }
    };
}
