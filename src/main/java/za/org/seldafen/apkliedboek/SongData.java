/*
 * Holds a chosen song (its type, id, number and name) with an ordered list of one-based verse
 * numbers, and moves it across Android Parcels. writeToParcel writes songId, songName, songType,
 * songNum and then the list, and the Parcel constructor reads them in exactly that order. CREATOR
 * routes unparcelling to that constructor. The Context is not parcelled, so after unparcelling it
 * stays null until setContext is called.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SongData implements Parcelable {

    public int songType;
    public int songId;
    public int songNum;
    public String songName;
    private ArrayList<Integer> verses;

    private Context context;

    /**
     * Starts with no verses; addVerse fills the list.
     */
    public SongData( Context c, int songType, int songId, int songNum, String songName) {
        context = c;
        this.songType = songType;
        this.songId = songId;
        this.songNum = songNum;
        this.songName = songName;
        verses = new ArrayList<Integer>();
    }

    public SongData(Parcel parcel) {
        try {
            songId = parcel.readInt();
            songName = parcel.readString();
            songType = parcel.readInt();
            songNum = parcel.readInt();

            // The list was written with writeList and holds Integers, which Parcel reads without a
            // custom class loader.
            verses = parcel.readArrayList(null);
            if( verses == null  ) Utils.logMessage(getClass().toString(),"SongData - Parcel", "verses null after in.readearaylist" );
            else Utils.logMessage(getClass().toString(),"SongData - Parcel", "verses contains " + Integer.toString(this.verses.size()) + " after in.readearaylist" );
        }catch(Exception ex){
            // context is never set on this path, so showAlert here receives null.
            Utils.showAlert(context, "Error", "Exception reading SongData parcel;\n" + ex.getMessage());
        }
    }


    /**
     * Returns "" for no verses and "Vers: 3" for one. For [1,3,4] it starts with "Verse: " and
     * appends " 1,", " 3," and " 4", giving "Verse:  1, 3, 4", with a comma after every number but
     * the last.
     */
    public String describeVerses() {
        if (verses.size() == 0) return "";
        if (verses.size() == 1) return "Vers: " + verses.get(0).toString();

        String result = "Verse: ";
        for (int i = 0; i < verses.size(); i++) {
            result += " " + verses.get(i).toString();
            if (i < verses.size() - 1) result += ",";
        }
        return result;
    }


    /**
     * Appends without checking for duplicates or sorting, so the list keeps call order.
     */
    public void addVerse( int num ){
        Utils.logMessage(getClass().toString(),"addVerseWithNumber", "added verse " + Integer.toString( num ) + " to verses");
        verses.add( num );
        Utils.logMessage(getClass().toString(),"addVerseWithNumber", "verses count =" + Integer.toString( verses.size() ));
    }

    public void setContext(Context c){ context = c;}

    /**
     * Returns the live list, not a copy, so changes made by the caller show up here.
     */
    public ArrayList<Integer> getVerses(){ return verses;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeInt(songId);
            dest.writeString(songName);
            dest.writeInt(songType);
            dest.writeInt(songNum);
            dest.writeList(verses);
        }catch (Exception ex){
            Utils.showAlert(context, "Error", "Exception writing SongData parcel;\n" + ex.getMessage());
        }
    }

    // Creator
    public static final Creator<SongData> CREATOR = new Creator<SongData>() {

        @Override
        public SongData createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public SongData[] newArray(int size) {
            return allocArray(size);
        }

        public SongData parseParcel(Parcel p) {
            return new SongData(p);
        }

        public SongData[] allocArray(int size) {
            return new SongData[size];
        }
    };
}
