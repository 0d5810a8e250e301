/*
 * Carries one search hit across Android Parcels: a song's id, number, title and type, plus a list
 * of SearchKeyValuePair verses. writeToParcel writes the four scalars and then the list, and the
 * Parcel constructor reads them back in that same order, so a change to one side must be mirrored
 * on the other. CREATOR hands unparcelling to that constructor.
 */
package za.org.seldafen.apkliedboek;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchResultItem implements Parcelable{
    public int songId;
    public int songNum;
    public String songTitle;
    public int songType;
    /**
     * Package-private. The no-argument constructor starts it empty, and the Parcel constructor
     * replaces it with whatever readArrayList returns, which can be null.
     */
    ArrayList<SearchKeyValuePair> verses;

    public SearchResultItem(){
        verses = new ArrayList<SearchKeyValuePair>();
    }

    public SearchResultItem(Parcel parcel) {
        try {
            songId = parcel.readInt();
            songNum = parcel.readInt();
            songTitle = parcel.readString();
            songType = parcel.readInt();

            // The entries are SearchKeyValuePairs, so their class loader reads them back.
            verses = parcel.readArrayList(SearchKeyValuePair.class.getClassLoader());
            // This branch only logs. A null result is kept as it is, so getVerses and addVerse
            // then work on that null.
            if( verses == null  ) Utils.logMessage(getClass().toString(),"SongData - Parcel", "verses null after in.readearaylist" );
            else Utils.logMessage(getClass().toString(),"SongData - Parcel", "verses contains " + Integer.toString(this.verses.size()) + " after in.readearaylist" );
        }catch(Exception ex){
            Utils.logMessage(getClass().toString(),"SearchResultItem",ex.getMessage());
        }
    }

    public ArrayList<SearchKeyValuePair> getVerses(){ return verses;}

    /**
     * Appends in call order, and the pair's key is the id given here.
     */
    public void addVerse( int id, String txt ){
        verses.add( new SearchKeyValuePair( id, txt ) );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeInt(songId);
            dest.writeInt(songNum);
            dest.writeString(songTitle);
            dest.writeInt(songType);
            dest.writeList(verses);
        }catch (Exception ex){
            Utils.logMessage(getClass().toString(),"writeToParcel",ex.getMessage());
        }

    }

    // Creator
    public static final Creator<SearchResultItem> CREATOR = new Creator<SearchResultItem>() {

        @Override
        public SearchResultItem createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public SearchResultItem[] newArray(int size) {
            return allocArray(size);
        }

        public SearchResultItem parseParcel(Parcel p) {
            return new SearchResultItem(p);
        }

        public SearchResultItem[] allocArray(int size) {
            return new SearchResultItem[size];
        }
    };
}
