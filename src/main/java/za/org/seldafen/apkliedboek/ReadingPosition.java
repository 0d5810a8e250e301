package za.org.seldafen.apkliedboek;

/**
 * One version of a song, as SongDatabaseHelper.getSongVersions lists them: its id, number and name.
 */
public class ReadingPosition {
    /**
     * -1 means not set.
     */
    public int songId = -1;
    public int songNumber = -1;
    public String songName = "";
}
