package za.org.seldafen.apkliedboek;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the main view: a verse of a song (section = song type, songNumber, version = verse
 * number, index = song id or -1), an excluded song or a placeholder between songs.
 */
public class DataSourceItem implements Parcelable {
    public enum ItemType {SONG, LIED_EXCLUDED, INTER_SONG_PLACEHOLDER}

    public ItemType itemType;
    public int section;
    public int songNumber;
    public int index;
    public String title;
    public int version;

    public DataSourceItem(ItemType itemType) {
        this.itemType = itemType;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; change both together.
     */
    protected DataSourceItem(Parcel in) {
        // Only the ordinal is stored, so reordering ItemType changes what an already-written
        // parcel, such as saved state, decodes to.
        itemType = ItemType.values()[in.readInt()];
        section = in.readInt();
        songNumber = in.readInt();
        index = in.readInt();
        // title may be null; Parcel's string methods carry null through.
        title = in.readString();
        version = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(itemType.ordinal());
        dest.writeInt(section);
        dest.writeInt(songNumber);
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeInt(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataSourceItem> CREATOR = new Creator<DataSourceItem>() {
        @Override
        public DataSourceItem createFromParcel(Parcel in) {
            return new DataSourceItem(in);
        }

        @Override
        public DataSourceItem[] newArray(int size) {
            return new DataSourceItem[size];
        }
    };
}
