package za.org.seldafen.apkliedboek;

/**
 * Simple class used to store a start and end index with a note
 */
public class ReadingPosition {
    /**
     * -1 means the position has not been set.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public String note = "";
}
